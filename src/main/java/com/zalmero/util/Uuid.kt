/*
 * Produces random version-4 UUIDs formatted as strings.
 */
package com.zalmero.util

import java.util.UUID

/**
 * toString gives 36 characters: 32 hex digits in 8-4-4-4-12 hyphenated groups.
 */
fun randomUUID(): String = UUID.randomUUID().toString()
