/*
 * Shows the secret menu on Android by forwarding to CommonSecretMenuScreen.
 */
package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.Composable
import com.zalmero.data.SecretsManager

/**
 * Secret Menu Screen (Android shim for shared implementation)
 */
@Composable
fun SecretMenuScreen(
    secretsManager: SecretsManager,
    onBack: () -> Unit,
    onSelectSecret: (String) -> Unit
) {
    // Unlike the game screens, secretsManager is required here and no audio is passed.
    CommonSecretMenuScreen(
        secretsManager = secretsManager,
        onBack = onBack,
        onSelectSecret = onSelectSecret
    )
}
