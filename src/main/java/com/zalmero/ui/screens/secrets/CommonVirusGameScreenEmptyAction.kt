/*
 * Supplies a shared callback that does nothing when invoked.
 */
package com.zalmero.ui.screens.secrets

internal object CommonVirusGameScreenEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
