/*
 * Supplies a callback object whose invoke does nothing.
 */
package com.zalmero.ui.screens.secrets

private object EmptyAtmosphereCallback : () -> Unit {
    override fun invoke() {}
}
