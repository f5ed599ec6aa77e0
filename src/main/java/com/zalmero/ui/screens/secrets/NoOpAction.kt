package com.zalmero.ui.screens.secrets

// Helper object for no-op function
private object NoOpAction : () -> Unit {
    /**
     * One shared instance serves every caller that needs an empty callback.
     */
    override fun invoke() {
        // No-op
    }
}
