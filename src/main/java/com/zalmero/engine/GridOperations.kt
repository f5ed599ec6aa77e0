/*
 * Rebuilds a match-three board of GridCell rows, where every operation returns a new grid and
 * leaves the one passed in unchanged. swapCells exchanges two cells, and removeMatches flags the
 * cells of given matches through markMatched and totals their score. createSpecialCell upgrades
 * one cell of a run of four or more, and activateSpecial flags an area around a special cell.
 * dropAndFill then drops every cell whose isMatched flag is set, lets survivors fall and tops each
 * column up with random cells. shuffleGrid redistributes weather types without moving cells.
 */
package com.zalmero.engine

import com.zalmero.model.GameState
import com.zalmero.model.GridCell
import com.zalmero.model.Position
import com.zalmero.model.SpecialType
import com.zalmero.model.WeatherType

object GridOperations {

    /**
     * Every cell draws its weather type independently, and the loop has no retry cap, so the whole
     * board is redrawn for as long as MatchFinder keeps reporting matches.
     */
    fun createInitialGrid(size: Int = GameState.GRID_SIZE): List<List<GridCell>> {
        var grid: List<List<GridCell>>
        // Regenerate until the board starts without ready-made matches
        do {
            grid = List(size) { row ->
                List(size) { col ->
                    GridCell(row = row, col = col, weatherType = WeatherType.random())
                }
            }
        } while (MatchFinder.findAllMatches(grid).isNotEmpty())
        return grid
    }

    fun swapCells(
        grid: List<List<GridCell>>,
        pos1: Position,
        pos2: Position
    ): List<List<GridCell>> {
        // The outer list and every row are copied; the two cells trade places but take the
        // coordinates of their new slots and lose any selection.
        val newGrid = grid.map { it.toMutableList() }.toMutableList()
        val cell1 = newGrid[pos1.row][pos1.col]
        val cell2 = newGrid[pos2.row][pos2.col]
        newGrid[pos1.row][pos1.col] = cell2.copy(row = pos1.row, col = pos1.col, isSelected = false)
        newGrid[pos2.row][pos2.col] = cell1.copy(row = pos2.row, col = pos2.col, isSelected = false)
        return newGrid
    }

    fun removeMatches(
        grid: List<List<GridCell>>,
        matches: List<Match>
    ): Pair<List<List<GridCell>>, Int> {
        val newGrid = grid.map { it.toMutableList() }.toMutableList()
        // A set, so a cell shared by two crossing matches is flagged once while each match still
        // scores; a horizontal and a vertical run of three sharing a corner flag five cells and
        // earn twice MATCH_3_SCORE.
        val positions = mutableSetOf<Position>()
        var scoreGain = 0

        for (match in matches) {
            positions.addAll(match.positions)
            // Every size other than 3 and 4 falls to the else branch, so runs of five or more all
            // earn MATCH_5_SCORE.
            scoreGain += when (match.size) {
                3 -> GameState.MATCH_3_SCORE
                4 -> GameState.MATCH_4_SCORE
                else -> GameState.MATCH_5_SCORE
            }
        }

        for (pos in positions) {
            newGrid[pos.row][pos.col] = newGrid[pos.row][pos.col].markMatched()
        }

        return Pair(newGrid, scoreGain)
    }

    fun dropAndFill(
        grid: List<List<GridCell>>
    ): List<List<GridCell>> {
        val rows = grid.size
        val cols = if (rows > 0) grid[0].size else 0
        val newGrid = grid.map { it.toMutableList() }.toMutableList()

        for (col in 0 until cols) {
            val cellsWithOriginalRow = mutableListOf<Pair<GridCell, Int>>()
            // Walking bottom-up keeps survivors in stacking order, so the first kept cell lands on
            // the bottom row.
            for (row in rows - 1 downTo 0) {
                if (!newGrid[row][col].isMatched) {
                    cellsWithOriginalRow.add(Pair(newGrid[row][col], row))
                }
            }

            var targetRow = rows - 1
            for ((cell, originalRow) in cellsWithOriginalRow) {
                // Never negative: the target rises by one per kept cell while the scan rises by at
                // least one, so each cell sits at or above its target.
                val dropDist = targetRow - originalRow
                newGrid[targetRow][col] = cell.copy(
                    row = targetRow,
                    col = col,
                    isMatched = false,
                    isDropping = dropDist > 0,
                    dropDistance = dropDist
                )
                targetRow--
            }

            // firstFillRow equals k, the number of removed cells in the column; the lowest new
            // cell drops k and each one above drops one more, so with k = 3 rows 2, 1 and 0 get
            // distances 3, 4 and 5.
            val firstFillRow = targetRow + 1
            while (targetRow >= 0) {
                // New cells higher up get a longer drop
                val dropDist = firstFillRow + (firstFillRow - targetRow - 1)
                newGrid[targetRow][col] = GridCell(
                    row = targetRow,
                    col = col,
                    weatherType = WeatherType.random(),
                    isDropping = true,
                    dropDistance = dropDist
                )
                targetRow--
            }
        }

        return newGrid
    }

    fun createSpecialCell(
        grid: List<List<GridCell>>,
        match: Match
    ): List<List<GridCell>> {
        // Runs shorter than four return the same grid instance rather than a copy.
        if (match.size < 4) return grid

        val newGrid = grid.map { it.toMutableList() }.toMutableList()
        // For runs of four or five the index is 2, the third entry, so which cell turns special
        // depends on the order of the match's position list.
        val centerIndex = match.positions.size / 2
        val centerPos = match.positions[centerIndex]

        val specialType = when {
            match.size >= 5 -> SpecialType.TORNADO
            match.size == 4 -> SpecialType.STORM_CELL
            else -> SpecialType.NONE
        }

        if (specialType != SpecialType.NONE) {
            newGrid[centerPos.row][centerPos.col] = newGrid[centerPos.row][centerPos.col]
                .withSpecial(specialType)
                .clearMatched()
        }

        return newGrid
    }

    fun activateSpecial(
        grid: List<List<GridCell>>,
        position: Position
    ): List<List<GridCell>> {
        val cell = grid[position.row][position.col]
        // A non-special cell returns the same grid instance; a special type without a branch below
        // yields an unchanged copy.
        if (!cell.isSpecial) return grid

        val newGrid = grid.map { it.toMutableList() }.toMutableList()

        when (cell.specialType) {
            SpecialType.STORM_CELL -> {
                // A fair coin picks between flagging the cell's whole row or its whole column, so
                // the same board can give different results.
                val clearRow = (0..1).random() == 0
                if (clearRow) {
                    for (col in grid[position.row].indices) {
                        newGrid[position.row][col] = newGrid[position.row][col].markMatched()
                    }
                } else {
                    for (row in grid.indices) {
                        newGrid[row][position.col] = newGrid[row][position.col].markMatched()
                    }
                }
            }
            SpecialType.TORNADO -> {
                for (dr in -1..1) {
                    for (dc in -1..1) {
                        val r = position.row + dr
                        val c = position.col + dc
                        // The bounds keep the 3x3 block on the board, so a corner tornado flags
                        // four cells; column bounds come from the first row, so rows are taken to
                        // be equally long.
                        if (r in grid.indices && c in grid[0].indices) {
                            newGrid[r][c] = newGrid[r][c].markMatched()
                        }
                    }
                }
            }
            SpecialType.LIGHTNING -> {
                val allPositions = mutableListOf<Position>()
                for (r in grid.indices) {
                    for (c in grid[0].indices) {
                        allPositions.add(Position(r, c))
                    }
                }
                // Shuffling then taking five gives five distinct cells, which may not include the
                // lightning cell itself; a board of fewer than five cells flags all of them.
                val randomPositions = allPositions.shuffled().take(5)
                for (pos in randomPositions) {
                    newGrid[pos.row][pos.col] = newGrid[pos.row][pos.col].markMatched()
                }
            }
            else -> {}
        }

        return newGrid
    }

    fun shuffleGrid(
        grid: List<List<GridCell>>
    ): List<List<GridCell>> {
        val flatCells = grid.flatten()
        // Only weather types are permuted, handed out in row-major order; positions and all other
        // fields stay with their cells. The result is not checked for matches or available moves.
        val types = flatCells.map { it.weatherType }.shuffled()
        var typeIndex = 0

        return grid.map { row ->
            row.map { cell ->
                cell.copy(weatherType = types[typeIndex++])
            }
        }
    }
}
