/*
 * Finds straight runs of three or more cells with the same weather type, and checks whether any
 * single adjacent swap would create such a run. findAllMatches gathers row runs first, then column
 * runs. hasValidMoves runs it again on a swapped copy of the grid for each candidate pair, so the
 * grid passed in is never changed.
 */
package com.zalmero.engine

import com.zalmero.model.GridCell
import com.zalmero.model.Position

object MatchFinder {

    /**
     * A cell that lies in both a row run and a column run appears in two Match entries. An empty
     * grid gives an empty list.
     */
    fun findAllMatches(grid: List<List<GridCell>>): List<Match> {
        val matches = mutableListOf<Match>()
        matches.addAll(findHorizontalMatches(grid))
        matches.addAll(findVerticalMatches(grid))
        return matches
    }

    private fun findHorizontalMatches(grid: List<List<GridCell>>): List<Match> {
        val matches = mutableListOf<Match>()
        for (row in grid.indices) {
            var col = 0
            while (col < grid[row].size) {
                val type = grid[row][col].weatherType
                // Each pass starts a run at col and extends it while the type repeats. col then
                // jumps to nextCol, so every cell belongs to exactly one row run. For types A A A
                // B, the run starting at 0 ends with nextCol 3 and is kept.
                val positions = mutableListOf(Position(row, col))
                var nextCol = col + 1
                while (nextCol < grid[row].size && grid[row][nextCol].weatherType == type) {
                    positions.add(Position(row, nextCol))
                    nextCol++
                }
                if (positions.size >= 3) {
                    matches.add(Match(positions, type, isHorizontal = true))
                }
                col = nextCol
            }
        }
        return matches
    }

    private fun findVerticalMatches(grid: List<List<GridCell>>): List<Match> {
        val matches = mutableListOf<Match>()
        val rows = grid.size
        // The column count is taken from the first row, so every row is expected to have that
        // width.
        val cols = if (rows > 0) grid[0].size else 0
        for (col in 0 until cols) {
            var row = 0
            while (row < rows) {
                val type = grid[row][col].weatherType
                val positions = mutableListOf(Position(row, col))
                var nextRow = row + 1
                while (nextRow < rows && grid[nextRow][col].weatherType == type) {
                    positions.add(Position(nextRow, col))
                    nextRow++
                }
                if (positions.size >= 3) {
                    matches.add(Match(positions, type, isHorizontal = false))
                }
                row = nextRow
            }
        }
        return matches
    }

    fun hasValidMoves(grid: List<List<GridCell>>): Boolean {
        val rows = grid.size
        val cols = if (rows > 0) grid[0].size else 0

        for (row in 0 until rows) {
            for (col in 0 until cols) {
                // Try swap right
                if (col < cols - 1) {
                    val swappedGrid = swapCells(grid, row, col, row, col + 1)
                    if (findAllMatches(swappedGrid).isNotEmpty()) return true
                }
                // Try swap down
                if (row < rows - 1) {
                    val swappedGrid = swapCells(grid, row, col, row + 1, col)
                    if (findAllMatches(swappedGrid).isNotEmpty()) return true
                }
            }
        }
        return false
    }

    private fun swapCells(
        grid: List<List<GridCell>>,
        row1: Int, col1: Int,
        row2: Int, col2: Int
    ): List<List<GridCell>> {
        // Both the outer list and each row list are copied, so the caller's grid stays as it was.
        // The two swapped cells get their row and col rewritten to match their new places.
        val mutableGrid = grid.map { it.toMutableList() }.toMutableList()
        val temp = mutableGrid[row1][col1]
        mutableGrid[row1][col1] = mutableGrid[row2][col2].copy(row = row1, col = col1)
        mutableGrid[row2][col2] = temp.copy(row = row2, col = col2)
        return mutableGrid
    }
}
