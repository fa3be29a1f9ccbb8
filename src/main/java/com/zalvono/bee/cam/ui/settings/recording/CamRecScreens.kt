/*
 * Composables for the recording and detection settings: an overview of the current values, the
 * quality, retention and day choosers, and the weekly schedule editor. They only take state and
 * callbacks; CamRecViewModel's edited configuration feeds them, and every pick goes back through a
 * callback. The schedule editor keeps the selected mode itself and turns a drag over its table
 * into a new cell map, which it passes on as spans. Each editor catches the system back press for
 * its caller, and its controls disable themselves while a station call runs.
 */
package com.zalvono.bee.cam.ui.settings.recording

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvono.bee.cam.ui.settings.CamSettingsUiState
import com.zalvono.bee.cam.ui.settings.component.SettingItem
import com.zalvono.dscam.R
import com.zalvono.svslib.core.define.CamDefine

/** The overview of the recording and detection settings: each row with the camera's current value. */
@Composable
fun CamRecDetectScreen(
    state: CamRecDetectUiState,
    openDetectionTarget: () -> Unit,
    onSchedule: () -> Unit,
    onQuality: () -> Unit,
    onRetention: () -> Unit,
) {
    val config = state.config
    // Counts the cells of each mode. associateWith covers every mode, so getValue below cannot
    // miss; an empty schedule gives 0 and 0.
    val hours = RecordingMode.entries.associateWith { mode -> config.schedule.values.count { it == mode } }
    Column {
        // Each row is a title, a summary and a click. The detection target has no summary and
        // shows a single line, and a retention without a day count shows 30.
        listOf(
            Triple(R.string.cam_rec_detection_target, null, openDetectionTarget),
            Triple(
                R.string.cam_rec_schedule,
                stringResource(R.string.cam_rec_schedule_summary, hours.getValue(RecordingMode.Continuous), hours.getValue(RecordingMode.Detection)),
                onSchedule,
            ),
            Triple(
                R.string.cam_rec_quality,
                stringResource(R.string.cam_rec_quality_summary, stringResource(titleOf(config.continuousType)), stringResource(titleOf(config.detectionType))),
                onQuality,
            ),
            Triple(
                R.string.cam_rec_retention,
                if (config.retentionEnable) stringResource(R.string.cam_rec_days, config.retentionDays ?: 30) else stringResource(R.string.cam_rec_retention_off),
                onRetention,
            ),
        ).forEach { (title, summary, onClick) ->
            ListItem(
                headlineContent = { Text(stringResource(title)) },
                modifier = Modifier.clickable(onClick = onClick),
                supportingContent = summary?.let { { Text(it) } },
            )
        }
    }
}

/**
 * Lists the two quality rows; a click hands back the Setting object so the caller can pick the
 * editor.
 */
@Composable
fun CamRecQualityScreen(onSettingClick: (CamSettingsUiState.Item.Setting) -> Unit) {
    Column {
        SettingItem(CamSettingsUiState.Item.Setting.ContinueRecording, onSettingClick)
        SettingItem(CamSettingsUiState.Item.Setting.DetectionRecording, onSettingClick)
    }
}

/**
 * Width in dp of the hour label column. The weekday header, the cell hit test and the table
 * content all use it, so the columns line up.
 */
private const val HOUR_LABEL_WIDTH = 28
/**
 * Space above the first row, subtracted both in the row height and in the hit test.
 */
private val TABLE_TOP_PADDING = 4.dp

/**
 * The weekly schedule: a mode to set, then a tap sets a cell to it and a drag sets the span of days and
 * hours it covers; "always" asks to set the whole week to continuous recording.
 */
@Composable
fun CamRecDetectEditScreen(
    modifier: Modifier = Modifier,
    state: CamRecDetectUiState,
    onScheduleChange: (Map<IntRange, Pair<Int, Int>>) -> Unit,
    onAlwaysSelect: () -> Unit,
    onBackClick: () -> Unit,
) {
    BackHandler(onBack = onBackClick)
    var mode by rememberSaveable { mutableStateOf(RecordingMode.Continuous) }
    val cells = state.config.schedule
    // The table hands over the whole new cell map, which is turned into spans for
    // onScheduleChange.
    val onSelectionChanged = { changed: Map<CellPosition, RecordingMode> -> onScheduleChange(changed.toSpans()) }
    val colors = ScheduleTableColors(
        none = Color(0xFFE0E0E0), continuous = Color(0xFF81C784), detection = Color(0xFFFFD54F),
        border = Color.White, label = Color(0xFF424242), dragSelected = Color(0xFF64B5F6),
    )
    val labelStyle = TextStyle(fontSize = 10.sp)
    val weekdays = stringArrayResource(R.array.cam_rec_weekdays)
    Column(modifier.fillMaxSize().padding(horizontal = 8.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RecordingMode.entries.forEach {
                // One chip per mode, with the chosen one shown as selected; chips are disabled
                // while a station call runs.
                FilterChip(mode == it, onClick = { mode = it }, label = { Text(stringResource(it.title)) }, enabled = !state.isProcessing)
            }
            // The always chip is never shown selected; it only asks, through onAlwaysSelect, to
            // fill the week.
            FilterChip(false, onClick = onAlwaysSelect, label = { Text(stringResource(R.string.cam_rec_always)) }, enabled = !state.isProcessing)
        }
        Row(Modifier.padding(start = HOUR_LABEL_WIDTH.dp)) {
            weekdays.forEach { Text(it, Modifier.weight(1f), colors.label, textAlign = TextAlign.Center, style = labelStyle) }
        }
        ScheduleTable(Modifier.weight(1f).fillMaxWidth(), mode, cells, colors, labelStyle, weekdays, onSelectionChanged)
    }
}

/** The table of the schedule: a tap on a cell sets it to [mode], a drag sets the days and hours it spans. */
@Composable
private fun ScheduleTable(
    modifier: Modifier,
    mode: RecordingMode,
    cells: Map<CellPosition, RecordingMode>,
    colors: ScheduleTableColors,
    labelStyle: TextStyle,
    weekdays: Array<String>,
    onSelectionChanged: (Map<CellPosition, RecordingMode>) -> Unit,
) {
    // Drag state shared with the table content: whether a drag is running, the hours it spans, and
    // its cells.
    val isDragging = remember { mutableStateOf(false) }
    val selectionRange = remember { mutableStateOf(SelectionRange(IntRange.EMPTY)) }
    val dragSelection = remember { mutableStateOf(emptySet<CellPosition>()) }
    // The gesture below restarts only when cellHeight changes, so it reads the current schedule
    // and mode through this state rather than the values of its first run.
    val latest by rememberUpdatedState(cells to mode)
    // Cell height in whole dp: for example, 504dp of height gives (504 - 4) / 25 = 20.
    BoxWithConstraints(modifier) {
        // 24 hour rows and the row of the closing label
        val cellHeight = ((maxHeight - TABLE_TOP_PADDING) / 25).value.toInt()
        val table = Modifier.pointerInput(cellHeight) {
            val labelWidth = HOUR_LABEL_WIDTH.dp.toPx()
            // Maps a point to a cell, clamped to the table. For example, a table 1000px wide with
            // a 70px label column has columns of about 132.9px, so x = 400 falls on day 2; with
            // 10px top padding and 50px rows, y = 260 falls on hour 5.
            fun cellAt(position: Offset) = CellPosition(
                ((position.x - labelWidth) / ((size.width - labelWidth) / 7)).toInt().coerceIn(0, 6),
                ((position.y - TABLE_TOP_PADDING.toPx()) / cellHeight.dp.toPx()).toInt().coerceIn(0, 23),
            )
            awaitEachGesture {
                // requireUnconsumed is false, so a press that other handlers already consumed
                // still starts tracking.
                val down = awaitFirstDown(requireUnconsumed = false)
                val start = cellAt(down.position)
                // A press lifted before the touch slop is crossed ends here with no change. The
                // slop's events are consumed so other handlers see the drag as taken.
                val slop = awaitTouchSlopOrCancellation(down.id) { change, _ -> change.consume() } ?: return@awaitEachGesture
                // Selects the rectangle between the start cell and the pointer: for example, start
                // (1, 3) to (3, 5) gives days 1 to 3 and hours 3 to 5, which is nine cells.
                fun select(to: Offset) {
                    val end = cellAt(to)
                    val hours = minOf(start.hourIndex, end.hourIndex)..maxOf(start.hourIndex, end.hourIndex)
                    selectionRange.value = SelectionRange(hours)
                    dragSelection.value = (minOf(start.dayIndex, end.dayIndex)..maxOf(start.dayIndex, end.dayIndex))
                        .flatMap { day -> hours.map { CellPosition(day, it) } }.toSet()
                }
                isDragging.value = true
                select(slop.position)
                // drag returns false when the gesture is cancelled, and then nothing is saved.
                val ended = drag(slop.id) { select(it.position); it.consume() }
                val (schedule, dragMode) = latest
                // The dragged cells replace those of the current schedule and take the current
                // mode; the rest of the week keeps its cells.
                if (ended) onSelectionChanged(schedule + dragSelection.value.associateWith { dragMode })
                isDragging.value = false
            }
        }
        // the table's scope: it shows once the schedule is read
        AnimatedVisibility(visible = cells.isNotEmpty(), modifier = table) {
            // Hour labels run from 00 to 23, and the drag state and onSelectionChanged are passed
            // to the content as well.
            RecordingScheduleTableContent(
                TABLE_TOP_PADDING, List(24) { "%02d".format(it) }, cellHeight, cellHeight, 1.dp, colors, labelStyle, HOUR_LABEL_WIDTH,
                mode, weekdays, isDragging, selectionRange, cells, dragSelection, onSelectionChanged, "24",
            )
        }
    }
}

/** The quality of continuous (or of detection) recording, one of a list. */
@Composable
fun CamContinueRecordingScreen(
    modifier: Modifier = Modifier,
    isProcessing: Boolean,
    radioButtonList: List<Pair<CamDefine.RecordingType, Boolean>>,
    onCheck: (CamDefine.RecordingType) -> Unit,
    onBackClick: () -> Unit,
) {
    BackHandler(onBack = onBackClick)
    Column(modifier) {
        // A type's row is selected when its flag is true and is disabled while a call runs; a pick
        // sends only the type.
        radioButtonList.forEach { (type, checked) -> RadioRow(stringResource(titleOf(type)), checked, !isProcessing) { onCheck(type) } }
    }
}

/** Whether recordings are deleted after a number of days, and that number. */
@Composable
fun CamRecRetentionScreen(
    isProcessing: Boolean,
    keepByTime: Boolean,
    retentionDays: Int?,
    onKeepByTimeChange: (Boolean) -> Unit,
    onRetentionDaysClick: () -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    Column {
        // The whole row toggles. The Switch has no handler, so a tap counts only once and the
        // Switch shares the row's enabled state.
        ListItem(
            headlineContent = { Text(stringResource(R.string.cam_rec_keep_by_time)) },
            modifier = Modifier.toggleable(keepByTime, enabled = !isProcessing, onValueChange = onKeepByTimeChange),
            trailingContent = { Switch(checked = keepByTime, onCheckedChange = null, enabled = !isProcessing) },
        )
        // The day count shows only while deletion by time is on; with no count set, it shows 30.
        if (keepByTime) {
            ListItem(
                headlineContent = { Text(stringResource(R.string.cam_rec_keep_for)) },
                modifier = Modifier.clickable(enabled = !isProcessing, onClick = onRetentionDaysClick),
                supportingContent = { Text(stringResource(R.string.cam_rec_days, retentionDays ?: 30)) },
            )
        }
    }
}

/**
 * The day counts offered; a saved count that is not in this list leaves every row unselected.
 */
private val RETENTION_DAYS = listOf(7, 14, 30, 60, 90)

@Composable
fun CamRecRetentionDaysScreen(isProcessing: Boolean, retentionDays: Int, onRetentionDaysChange: (Int) -> Unit, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    Column {
        RETENTION_DAYS.forEach { days ->
            RadioRow(stringResource(R.string.cam_rec_days, days), days == retentionDays, !isProcessing) { onRetentionDaysChange(days) }
        }
    }
}

@Composable
private fun RadioRow(text: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(text) },
        modifier = Modifier.selectable(selected, enabled = enabled, onClick = onClick),
        leadingContent = { RadioButton(selected = selected, onClick = null, enabled = enabled) },
    )
}

/**
 * The when has no else, so a new RecordingType will not compile until it gets a title here.
 */
private fun titleOf(type: CamDefine.RecordingType) = when (type) {
    CamDefine.RecordingType.HIGH -> R.string.cam_rec_type_high
    CamDefine.RecordingType.STANDARD -> R.string.cam_rec_type_standard
    CamDefine.RecordingType.LOW -> R.string.cam_rec_type_low
}
