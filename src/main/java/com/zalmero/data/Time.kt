/*
 * Wraps System.currentTimeMillis as an internal helper returning epoch milliseconds.
 */
package com.zalmero.data

internal fun currentTimeMillis(): Long = System.currentTimeMillis()
