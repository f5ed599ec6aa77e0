/*
 * Draws a bordered board of cells, sizing them from the smaller side of the space available, and
 * turns per-cell drags into swap requests with a neighbouring cell. Each cell is a WeatherIcon
 * that receives its selection, hint, swap-animation offset and drag offset, and reports taps and
 * drag events back. The drag state is shared by all cells, so only the cell where the drag began
 * follows the finger. Once a drag passes the threshold toward a neighbour inside the board,
 * onSwapGesture fires once and the drag state is cleared.
 */
package com.zalmero.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.zalmero.model.GridCell
import com.zalmero.model.Position
import com.zalmero.model.SwapAnimation
import com.zalmero.ui.theme.LocalAppColors
import kotlin.ranges.coerceIn

@Composable
fun GameGrid(
    grid: List<List<GridCell>>,
    selectedCell: Position?,
    onCellClick: (Position) -> Unit,
    modifier: Modifier = Modifier,
    swapAnimation: SwapAnimation? = null,
    onSwapGesture: ((Position, Position) -> Unit)? = null,
    hintPositions: Pair<Position, Position>? = null,
    isPurpleTheme: Boolean = false
) {
    val appColors = LocalAppColors.current
    // Cell that owns the current drag, or null when no drag is active; remembered so it survives
    // recomposition while the gesture runs.
    var dragStartPosition by remember { mutableStateOf<Position?>(null) }
    // Drag distance in pixels accumulated since onDragStart, clamped in onDrag; it is applied only
    // to the owning cell.
    var dragOffset by remember { mutableStateOf(Offset.Zero) }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(appColors.dataBar)
            .border(3.dp, appColors.accent)
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        // The row count also bounds columns in the neighbour checks below, so edge detection
        // matches the layout only when every row holds gridSize cells.
        val gridSize = grid.size
        val spacing = 4.dp
        val totalSpacing = (gridSize - 1) * spacing
        // maxWidth and maxHeight are measured inside the 8dp padding. For example, a 400x600dp
        // inner area with 8 rows gives 28dp of spacing, 372dp available and 46.5dp per cell.
        val availableSize = minOf(maxWidth, maxHeight) - totalSpacing
        val cellSize = availableSize / gridSize

        // Cell and spacing sizes in pixels
        val cellSizePx = with(LocalDensity.current) { cellSize.toPx() }
        // This 4dp must match the spacedBy gaps of the Column and Row, because the drag limit
        // counts one cell plus one gap.
        val spacingPx = with(LocalDensity.current) { spacing.toPx() }

        // Drag threshold: a drag must go past 30% of a cell
        val dragThreshold = cellSizePx * 0.3f

        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            grid.forEachIndexed { row, rowCells ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    rowCells.forEachIndexed { col, cell ->
                        val pos = Position(row, col)
                        // The col part becomes the X swap offset and the row part the Y offset;
                        // with no animation, or no entry for this cell, both are 0.
                        val targetOffset = swapAnimation?.getTargetOffset(pos)
                        val isDragging = dragStartPosition == pos
                        // A cell is hinted if it is either end of the hint pair.
                        val isHinted = hintPositions?.let { pos == it.first || pos == it.second } ?: false
                        // The cell is copied with isSelected set, so the caller's grid data is
                        // never changed here.
                        WeatherIcon(
                            cell = cell.copy(isSelected = selectedCell?.row == row && selectedCell.col == col),
                            onClick = { onCellClick(pos) },
                            modifier = Modifier.weight(1f),
                            swapOffsetX = targetOffset?.col?.toFloat() ?: 0f,
                            swapOffsetY = targetOffset?.row?.toFloat() ?: 0f,
                            cellSizeDp = cellSize,
                            cellSizePx = cellSizePx,
                            spacingPx = spacingPx,
                            dragOffsetX = if (isDragging) dragOffset.x else 0f,
                            dragOffsetY = if (isDragging) dragOffset.y else 0f,
                            isDragging = isDragging,
                            isHinted = isHinted,
                            isPurpleTheme = isPurpleTheme,
                            onDragStart = {
                                dragStartPosition = pos
                                dragOffset = Offset.Zero
                            },
                            onDrag = { delta ->
                                if (dragStartPosition == pos) {
                                    // Deltas from a cell that does not own the drag are ignored,
                                    // including those that arrive after a swap has cleared the
                                    // state.
                                    val newOffset = dragOffset + delta
                                    // Keep the drag distance within one cell
                                    val maxDrag = (cellSizePx + spacingPx) * 0.8f
                                    // For example, with a 50px cell and a 10px gap, each axis is
                                    // clamped to ±48px, while the threshold is 15px.
                                    dragOffset = Offset(
                                        x = newOffset.x.coerceIn(-maxDrag, maxDrag),
                                        y = newOffset.y.coerceIn(-maxDrag, maxDrag)
                                    )

                                    // Drag decision: the threshold and the relative sizes pick the main direction
                                    if (onSwapGesture != null) {
                                        val absX = kotlin.math.abs(dragOffset.x)
                                        val absY = kotlin.math.abs(dragOffset.y)

                                        // Only a move past the threshold triggers a swap
                                        if (absX > dragThreshold || absY > dragThreshold) {
                                            // For example, an offset of (20, -10) is mainly
                                            // horizontal and positive, so it targets the right
                                            // neighbour. Ties go vertical because of the >= test.
                                            // A move toward an edge gives null, so the drag
                                            // carries on without a swap.
                                            val targetPos = when {
                                                // Mainly horizontal (X distance greater than Y)
                                                absX > absY && dragOffset.x > 0 && col < gridSize - 1 ->
                                                    Position(row, col + 1)
                                                absX > absY && dragOffset.x < 0 && col > 0 ->
                                                    Position(row, col - 1)
                                                // Mainly vertical (Y distance not less than X)
                                                absY >= absX && dragOffset.y > 0 && row < gridSize - 1 ->
                                                    Position(row + 1, col)
                                                absY >= absX && dragOffset.y < 0 && row > 0 ->
                                                    Position(row - 1, col)
                                                else -> null
                                            }

                                            // Clearing dragStartPosition makes the rest of this
                                            // gesture inert, so a single drag can request at most
                                            // one swap.
                                            targetPos?.let {
                                                onSwapGesture(pos, it)
                                                // Reset the drag state
                                                dragStartPosition = null
                                                dragOffset = Offset.Zero
                                            }
                                        }
                                    }
                                }
                            },
                            onDragEnd = {
                                // Drag ended: reset the state
                                dragStartPosition = null
                                dragOffset = Offset.Zero
                            }
                        )
                    }
                }
            }
        }
    }
}
