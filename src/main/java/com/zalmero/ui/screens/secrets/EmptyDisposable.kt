/*
 * Supplies a disposable effect result with nothing to clean up.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.DisposableEffectResult

private class EmptyDisposable : DisposableEffectResult {
    override fun dispose() {}
}
