/*
 * Draws a week-by-hour recording schedule grid with one row per entry in hours, each holding an
 * hour label followed by one equal-width cell per weekday. Each cell shows the mode stored for it
 * in selectedCells. Tapping a cell builds a new map with that cell set to currentRecordingMode and
 * hands it to onSelectionChanged, so the grid changes only when the caller passes that map back.
 * The drag state (isDragging, selectionRange, dragSelection) is only read here, to highlight hour
 * labels and cells. A shorter closing row draws lastHour below the grid.
 */
package com.zalvono.bee.cam.ui.settings.recording

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

@Composable
internal fun AnimatedVisibilityScope.RecordingScheduleTableContent(
    tableTopPaddingDp: androidx.compose.ui.unit.Dp,
    hours: List<String>,
    lastHourCellHeight: Int,
    actualCellHeight: Int,
    borderSizeDp: androidx.compose.ui.unit.Dp,
    colors: ScheduleTableColors,
    labelTextStyle: androidx.compose.ui.text.TextStyle,
    hourLabelColWidth: Int,
    currentRecordingMode: RecordingMode,
    weekdays: Array<String>,
    isDragging: MutableState<Boolean>,
    selectionRange: MutableState<SelectionRange>,
    selectedCells: Map<CellPosition, RecordingMode>,
    dragSelection: MutableState<Set<CellPosition>>,
    onSelectionChanged: (Map<CellPosition, RecordingMode>) -> Unit,
    lastHour: String
) {
    Column(
        modifier = androidx.compose.ui.Modifier.padding(top = tableTopPaddingDp)
    ) {
        hours.forEachIndexed { hourIndex, hour ->
            Row(
                modifier = androidx.compose.ui.Modifier.height(actualCellHeight.dp)
            ) {
                // A label lights up only while dragging and only when its row index lies in the
                // inclusive hourRange; for a range of 2..4, rows 2, 3 and 4 are highlighted.
                val isHighlighted = isDragging.value &&
                        selectionRange.value.hourRange.let { hourIndex >= it.first && hourIndex <= it.last }
                // The label gets half the row height through integer division, so a 41 cell height
                // gives 20dp.
                HourLabelCell(hour, borderSizeDp, colors, labelTextStyle, hourLabelColWidth.dp, (actualCellHeight / 2).dp, currentRecordingMode, isHighlighted)
                weekdays.forEachIndexed { dayIndex, _ ->
                    val cellPos = CellPosition(dayIndex, hourIndex)
                    // Cells with no entry in the map are drawn as None.
                    val cellMode = selectedCells[cellPos] ?: RecordingMode.None
                    val isBeingDragSelected = isDragging.value && dragSelection.value.contains(cellPos)
                    
                    Box(
                        modifier = androidx.compose.ui.Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Keying on the map, position, mode and callback rebuilds the lambda when
                        // any of them changes; otherwise a click could write into an outdated map
                        // or mode.
                        val onClickAction = remember(selectedCells, cellPos, currentRecordingMode, onSelectionChanged) {
                            {
                                // The caller's map is copied, not changed, and clicking a cell
                                // that already has the current mode yields an equal map.
                                val newMap = selectedCells.toMutableMap()
                                newMap[cellPos] = currentRecordingMode
                                onSelectionChanged(newMap)
                            }
                        }
                        
                        ScheduleCell(
                            cellMode = cellMode,
                            colors = colors,
                            borderSizeDp = borderSizeDp,
                            isBeingDragSelected = isBeingDragSelected,
                            onClick = onClickAction
                        )
                    }
                }
            }
        }
        
        // Closing hour label row, never highlighted
        Row(modifier = androidx.compose.ui.Modifier.height(lastHourCellHeight.dp)) {
            // Uses half of lastHourCellHeight, so 30 gives 15dp.
            HourLabelCell(lastHour, borderSizeDp, colors, labelTextStyle, hourLabelColWidth.dp, (lastHourCellHeight / 2).dp, currentRecordingMode, false)
        }
    }
}
