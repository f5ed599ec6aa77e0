/*
 * Looks for one adjacent swap that would create a run of three or more equal weather types.
 * findHint tries horizontal neighbour pairs row by row, then vertical pairs. For each pair it
 * swaps a copy of the grid and counts the runs through the two moved positions. It returns the
 * first pair that works as a HintMove, or null when none exists.
 */
package com.zalmero.engine

import com.zalmero.model.GridCell
import com.zalmero.model.Position

object HintEngine {

    fun findHint(
        grid: List<List<GridCell>>
    ): HintMove? {
        val rows = grid.size
        val cols = if (rows > 0) grid[0].size else 0

        // With no rows or a single column these ranges are empty and the search ends in null.
        for (row in 0 until rows) {
            for (col in 0 until cols - 1) {
                val pos1 = Position(row, col)
                val pos2 = Position(row, col + 1)
                if (wouldCreateMatch(grid, pos1, pos2)) {
                    return HintMove(pos1, pos2)
                }
            }
        }

        for (row in 0 until rows - 1) {
            for (col in 0 until cols) {
                val pos1 = Position(row, col)
                val pos2 = Position(row + 1, col)
                if (wouldCreateMatch(grid, pos1, pos2)) {
                    return HintMove(pos1, pos2)
                }
            }
        }

        return null
    }

    private fun wouldCreateMatch(
        grid: List<List<GridCell>>,
        pos1: Position,
        pos2: Position
    ): Boolean {
        val swappedGrid = swapInGrid(grid, pos1, pos2)
        // Only the two moved positions are checked, since any new run must pass through one of
        // them.
        return hasMatchAt(swappedGrid, pos1) || hasMatchAt(swappedGrid, pos2)
    }

    private fun swapInGrid(
        grid: List<List<GridCell>>,
        pos1: Position,
        pos2: Position
    ): List<List<GridCell>> {
        // Cells keep their old row and col fields, which hasMatchAt ignores because it reads list
        // indices.
        val mutableGrid = grid.map { it.toMutableList() }
        val temp = mutableGrid[pos1.row][pos1.col]
        mutableGrid[pos1.row][pos1.col] = mutableGrid[pos2.row][pos2.col]
        mutableGrid[pos2.row][pos2.col] = temp
        return mutableGrid
    }

    private fun hasMatchAt(grid: List<List<GridCell>>, position: Position): Boolean {
        val cell = grid[position.row][position.col]
        val type = cell.weatherType

        // The count starts at 1 for the cell itself; in a row A A B A, swapping the last two puts
        // A at column 2, whose leftward walk adds 2 to reach 3.
        var count = 1
        for (c in position.col - 1 downTo 0) {
            if (grid[position.row][c].weatherType == type) count++ else break
        }
        for (c in position.col + 1 until grid[0].size) {
            if (grid[position.row][c].weatherType == type) count++ else break
        }
        if (count >= 3) return true

        count = 1
        for (r in position.row - 1 downTo 0) {
            if (grid[r][position.col].weatherType == type) count++ else break
        }
        for (r in position.row + 1 until grid.size) {
            if (grid[r][position.col].weatherType == type) count++ else break
        }

        return count >= 3
    }
}
