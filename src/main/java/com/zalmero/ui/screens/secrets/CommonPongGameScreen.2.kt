package com.zalmero.ui.screens.secrets

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Part of the file's top-level helpers: the getters and setters that read and write
// the pong screen's state delegates.

private var MutableIntState.playerScore: Int
    get() = intValue
    set(value) { intValue = value }

/**
 * Extensions declared on the same receiver type are all aliases for the one value: on a
 * MutableIntState, aiScore and playerScore read and write the same intValue, so the name chosen
 * says nothing about which state object is used.
 */
private var MutableIntState.aiScore: Int
    get() = intValue
    set(value) { intValue = value }

/**
 * Every MutableState<Boolean> gains isGameOver, isPaused, movingUp and the rest within this file;
 * using the wrong name on a state compiles and silently changes that state.
 */
private var MutableState<Boolean>.isGameOver: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.isPaused: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.winner: String
    get() = value
    set(value) { this.value = value }

private var MutableState<Int>.totalWins: Int
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.isNewHighScore: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.isMusicEnabled: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Float>.musicVolume: Float
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.movingUp: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.movingDown: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * Writing floatValue through these setters notifies Compose snapshot readers just as a direct
 * write would, so recomposition still follows ball and paddle moves.
 */
private var MutableFloatState.ballX: Float
    get() = floatValue
    set(value) { floatValue = value }

private var MutableFloatState.ballY: Float
    get() = floatValue
    set(value) { floatValue = value }

private var MutableFloatState.ballVelocityX: Float
    get() = floatValue
    set(value) { floatValue = value }

private var MutableFloatState.ballVelocityY: Float
    get() = floatValue
    set(value) { floatValue = value }

private var MutableFloatState.playerPaddleY: Float
    get() = floatValue
    set(value) { floatValue = value }

private var MutableFloatState.aiPaddleY: Float
    get() = floatValue
    set(value) { floatValue = value }

private var MutableFloatState.gameWidth: Float
    get() = floatValue
    set(value) { floatValue = value }

private var MutableFloatState.gameHeight: Float
    get() = floatValue
    set(value) { floatValue = value }

private var MutableState<Boolean>.initialized: Boolean
    get() = value
    set(value) { this.value = value }
