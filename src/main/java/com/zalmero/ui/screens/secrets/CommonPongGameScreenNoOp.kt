/*
 * A shared function object whose call does nothing, for use as an empty callback.
 */
package com.zalmero.ui.screens.secrets

internal object CommonPongGameScreenNoOp : () -> Unit {
    override fun invoke() {
    }
}
