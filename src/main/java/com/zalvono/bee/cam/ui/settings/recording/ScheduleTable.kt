package com.zalvono.bee.cam.ui.settings.recording

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.zalvono.dscam.R

/** What a cell of the weekly schedule does in its hour; the station keeps each as its ordinal. */
enum class RecordingMode(@StringRes val title: Int) {
    None(R.string.cam_rec_mode_none),
    Continuous(R.string.cam_rec_mode_continuous),
    Detection(R.string.cam_rec_mode_detection),
}

/** A cell of the schedule: its weekday (0 = Sunday) and hour. */
data class CellPosition(val dayIndex: Int, val hourIndex: Int)

/** The hours a drag spans, both ends included. */
data class SelectionRange(val hourRange: IntRange)

/** The colours of the schedule: one for each mode, the grid lines, the hour labels, and the cells being dragged over. */
class ScheduleTableColors(
    private val none: Color,
    private val continuous: Color,
    private val detection: Color,
    val border: Color,
    val label: Color,
    val dragSelected: Color,
) {
    fun of(mode: RecordingMode) = when (mode) {
        RecordingMode.None -> none
        RecordingMode.Continuous -> continuous
        RecordingMode.Detection -> detection
    }
}

/** The hour at the top line of its row; while a drag spans it, it takes the colour of the mode being set. */
@Composable
internal fun HourLabelCell(
    hour: String,
    borderSize: Dp,
    colors: ScheduleTableColors,
    textStyle: TextStyle,
    width: Dp,
    height: Dp,
    mode: RecordingMode,
    highlighted: Boolean,
) {
    Box(Modifier.width(width).height(height).background(if (highlighted) colors.of(mode) else Color.Transparent)) {
        Text(hour, Modifier.padding(start = borderSize).wrapContentHeight(Alignment.Top, unbounded = true), colors.label, style = textStyle)
    }
}

@Composable
internal fun ScheduleCell(cellMode: RecordingMode, colors: ScheduleTableColors, borderSizeDp: Dp, isBeingDragSelected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxSize()
            .background(if (isBeingDragSelected) colors.dragSelected else colors.of(cellMode))
            .border(borderSizeDp, colors.border)
            .clickable(onClick = onClick),
    )
}

private const val HOURS_A_WEEK = 7 * 24

/** The schedule as the station keeps it: a digit an hour from Sunday 00:00, each a mode's ordinal. */
internal fun scheduleOf(text: String): Map<CellPosition, RecordingMode> =
    text.withIndex().associate { (hour, mode) -> CellPosition(hour / 24, hour % 24) to RecordingMode.entries[mode.digitToInt()] }

internal fun Map<CellPosition, RecordingMode>.toScheduleText(): String =
    (0 until HOURS_A_WEEK).joinToString("") { (this[CellPosition(it / 24, it % 24)] ?: RecordingMode.None).ordinal.toString() }

/** The whole week in one mode. */
internal fun scheduleAll(mode: RecordingMode): Map<CellPosition, RecordingMode> = scheduleOf(mode.ordinal.toString().repeat(HOURS_A_WEEK))

/**
 * The schedule by spans, as the editor hands it on: each run of hours of one mode within a day, as hours of
 * the week (0 = Sunday 00:00), to its weekday and mode (ordinal).
 */
internal fun Map<CellPosition, RecordingMode>.toSpans(): Map<IntRange, Pair<Int, Int>> {
    val text = toScheduleText()
    val spans = LinkedHashMap<IntRange, Pair<Int, Int>>()
    var start = 0
    for (at in 1..HOURS_A_WEEK) {
        if (at == HOURS_A_WEEK || at % 24 == 0 || text[at] != text[start]) {
            spans[start until at] = start / 24 to text[start].digitToInt()
            start = at
        }
    }
    return spans
}

internal fun Map<IntRange, Pair<Int, Int>>.toCells(): Map<CellPosition, RecordingMode> =
    entries.flatMap { (hours, dayAndMode) -> hours.map { CellPosition(it / 24, it % 24) to RecordingMode.entries[dayAndMode.second] } }.toMap()
