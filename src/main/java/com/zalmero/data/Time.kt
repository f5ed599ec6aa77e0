package com.zalmero.data

/**
 * Plain wall-clock milliseconds since the Unix epoch.
 */
internal actual fun currentTimeMillis(): Long = System.currentTimeMillis()
