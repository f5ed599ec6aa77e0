/*
 * Holds one meteor's id, mutable position, and fixed speed and drift.
 */
package com.zalmero.ui.screens.secrets

internal data class Meteor(val id: Int, var x: Float, var y: Float, val speed: Float, val drift: Float)
