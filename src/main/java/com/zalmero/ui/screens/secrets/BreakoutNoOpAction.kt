/*
 * A shared zero-argument callback that does nothing when invoked.
 */
package com.zalmero.ui.screens.secrets

private object BreakoutNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
