/*
 * Serializable record of one grid cell: id, row, column, and its weather and special types as
 * strings.
 */
package com.zalmero.data

import kotlinx.serialization.Serializable

@Serializable
data class SavedCell(
    val id: String,
    val row: Int,
    val col: Int,
    val weatherType: String,
    val specialType: String
)
