/*
 * Builds the filter chips and bottom-sheet states for the floating player's recording list from a
 * single set of load conditions. The private viewModelState holds only those conditions, and the
 * public filter methods change them. The controller's tutorial and type-sheet flags are read from
 * InstantSearchController. uiState combines the three sources through toUiState, so any change to
 * the conditions or to either flag rebuilds every chip, the type sheet and the date sheet
 * together. Labels come from resourceRepository, and the sheet visibility flags are switched
 * through the controller rather than stored here.
 */
package com.zalvono.bee.cam.ui.floatingplayer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.zalvono.bee.cam.data.local.ResourceRepository
import com.zalvono.bee.cam.ui.component.datetime.DateTimeRangeHelper
import com.zalvono.bee.cam.ui.component.filters.DateFilterStringHelper
import com.zalvono.bee.cam.ui.component.filters.model.DateFilterSheetState
import com.zalvono.bee.cam.ui.component.filters.model.DateFilterState
import com.zalvono.bee.cam.ui.component.filters.model.DateInterval
import com.zalvono.bee.cam.ui.component.filters.model.FilterState
import com.zalvono.bee.cam.ui.component.filters.model.SortOrder
import com.zalvono.bee.cam.ui.extension.toLongRange
import com.zalvono.bee.cam.ui.extension.toPair
import com.zalvono.bee.cam.ui.floatingplayer.model.InstantSearchFilterSheetState
import com.zalvono.bee.cam.ui.floatingplayer.model.InstantSearchFilterState
import com.zalvono.bee.cam.ui.floatingplayer.model.LoadConditions
import com.zalvono.bee.cam.ui.floatingplayer.model.SearchFilterState
import com.zalvono.dscam.R
import com.zalvono.dscam.cameraedit.CamEditDefine
import com.zalvono.dscam.cameraedit.InstantSearchController
import com.zalvono.dscam.misc.App
import com.zalvono.dscam.models.FloatingPlayerManager
import com.zalvono.dscam.utils.PrefUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class PlayerRecListViewModel(
    private val resourceRepository: ResourceRepository,
    private val instantSearchController: InstantSearchController,
) : ViewModel() {
    companion object {
        /**
         * Each ViewModel created by this factory gets its own ResourceRepository built on the
         * application context, plus the instance returned by
         * InstantSearchController.getInstance().
         */
        val FACTORY: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                PlayerRecListViewModel(
                    resourceRepository = ResourceRepository(context = App.getContext()),
                    instantSearchController = InstantSearchController.getInstance(),
                )
            }
        }
    }


    /**
     * Starts at LoadConditions.DEFAULT, and each filter method below writes to it through update,
     * so concurrent callers do not lose each other's changes.
     */
    private val viewModelState: MutableStateFlow<PlayerRecListViewModelState> = MutableStateFlow(
        createDefaultViewModelState(),
    )

    /**
     * These flows are the controller's own, so anything else that flips the same controller flags
     * also changes this screen's uiState.
     */
    val showInstantSearchTutorial: StateFlow<Boolean> = instantSearchController.showInstantSearchTutorial
    val chooseInstantSearchType: StateFlow<Boolean> = instantSearchController.chooseInstantSearchType

    /**
     * combine emits whenever any of the three sources changes, and flowOn(IO) runs toUiState and
     * its string lookups off the collector's thread. WhileSubscribed(5_000L) keeps the upstream
     * alive for five seconds after the last collector leaves. initialValue is computed at
     * construction from the controllers' current flag values and the default conditions, so the
     * first frame matches what the first emission would produce.
     */
    val uiState: StateFlow<PlayerRecListUiState> = combine(
        showInstantSearchTutorial,
        viewModelState,
        chooseInstantSearchType,
        ::toUiState,
    )
        .flowOn(Dispatchers.IO)
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000L),
            initialValue = toUiState(
                showInstantSearchTutorial = showInstantSearchTutorial.value,
                viewModelState = createDefaultViewModelState(),
                chooseInstantSearchType = chooseInstantSearchType.value,
            ),
        )

    private fun createDefaultViewModelState(): PlayerRecListViewModelState {
        return PlayerRecListViewModelState(
            loadConditions = LoadConditions.DEFAULT,
        )
    }

    /**
     * Clears the persisted first-time flag and hides the tutorial, then opens the type sheet
     * through the controller of the current floating player. When getFloatingPlayer returns null,
     * the sheet is not opened.
     */
    fun instantSearchTutorialShown() {
        PrefUtils.setNeedShowInstantSearchTutorial(false)
        instantSearchController.showInstantSearchTutorial(false)
        FloatingPlayerManager.getFloatingPlayer()?.instantSearchController?.chooseInstantSearchType(true)
    }

    /**
     * While the persisted flag says the tutorial is still needed, the flag takes over: show=true
     * displays the tutorial instead of the sheet, and show=false dismisses it and clears the flag.
     * For example, on first use showTypeBottomSheet(true) shows the tutorial, and a later
     * showTypeBottomSheet(true) opens the sheet once the flag is false.
     */
    fun showTypeBottomSheet(show: Boolean) {
        val isFirst: Boolean = PrefUtils.needShowInstantSearchTutorial()

        when {
            show && isFirst -> {
                instantSearchController.showInstantSearchTutorial(true)
            }

            !show && isFirst -> {
                PrefUtils.setNeedShowInstantSearchTutorial(false)
                instantSearchController.showInstantSearchTutorial(false)
            }

            else -> {
                instantSearchController.chooseInstantSearchType(show)
            }
        }
    }

    /**
     * Rebuilds the conditions from DEFAULT rather than from the current value, so choosing a type
     * drops any date range and custom flag already set.
     */
    fun filterByType(type: CamEditDefine.InstantSearchType) {
        viewModelState.update {
            it.copy(
                loadConditions = LoadConditions.DEFAULT.copy(
                    type = type,
                ),
            )
        }
    }

    /**
     * Keeps the selected type. A null range removes the date filter, and isCustom decides whether
     * the CUSTOM interval is checked and how the date chip label is formatted.
     */
    fun filterByDate(timeRange: LongRange?, isCustom: Boolean) {
        viewModelState.update {
            it.copy(
                loadConditions = it.loadConditions.copy(
                    timeMillisRange = timeRange?.toPair(),
                    isTimeRangeCustom = isCustom,
                ),
            )
        }
    }

    /**
     * Resets every condition and closes the type sheet. The tutorial flag is left unchanged.
     */
    fun clearAllFilters() {
        viewModelState.update {
            it.copy(
                loadConditions = LoadConditions.DEFAULT,
            )
        }
        instantSearchController.chooseInstantSearchType(false)
    }


    /**
     * Pure mapping, called for every combined emission and once for the initial value.
     */
    private fun toUiState(
        showInstantSearchTutorial: Boolean,
        viewModelState: PlayerRecListViewModelState,
        chooseInstantSearchType: Boolean,
    ): PlayerRecListUiState {
        return PlayerRecListUiState(
            showInstantSearchTutorial = showInstantSearchTutorial,
            filterStates = createFilterStates(viewModelState.loadConditions),
            instantSearchFilterSheetState = createInstantSearchFilterSheetState(
                conditions = viewModelState.loadConditions,
                chooseInstantSearchType = chooseInstantSearchType,
            ),
            dateFilterSheetState = createDateFilterSheetState(viewModelState.loadConditions),
        )
    }

    private fun createInstantSearchFilterSheetState(
        conditions: LoadConditions,
        chooseInstantSearchType: Boolean,
    ): InstantSearchFilterSheetState {
        // NONE is not in this list, so the sheet always shows four entries and the NONE branches
        // below are never reached from it.
        val types = listOf(
            CamEditDefine.InstantSearchType.PEOPLE,
            CamEditDefine.InstantSearchType.PETS,
            CamEditDefine.InstantSearchType.VEHICLE,
            CamEditDefine.InstantSearchType.MD,
        )


        val typeState = types.map { type ->
            val title: String = when (type) {
                CamEditDefine.InstantSearchType.NONE -> resourceRepository.getString(R.string.instant_search_title)
                CamEditDefine.InstantSearchType.PEOPLE -> resourceRepository.getString(R.string.people)
                CamEditDefine.InstantSearchType.PETS -> resourceRepository.getString(R.string.pets)
                CamEditDefine.InstantSearchType.VEHICLE -> resourceRepository.getString(R.string.vehicle)
                CamEditDefine.InstantSearchType.MD -> resourceRepository.getString(R.string.motion)
            }
            val iconId: Int = when (type) {
                CamEditDefine.InstantSearchType.NONE -> R.drawable.bc_ic_instant_search
                CamEditDefine.InstantSearchType.PEOPLE -> R.drawable.bc_ic_avatar
                CamEditDefine.InstantSearchType.PETS -> R.drawable.bc_ic_pet
                CamEditDefine.InstantSearchType.VEHICLE -> R.drawable.bc_ic_car
                CamEditDefine.InstantSearchType.MD -> R.drawable.bc_ic_motion
            }
            val description = when (type) {
                CamEditDefine.InstantSearchType.NONE -> ""
                CamEditDefine.InstantSearchType.PEOPLE -> resourceRepository.getString(R.string.summary_find_people)
                CamEditDefine.InstantSearchType.PETS -> resourceRepository.getString(R.string.summary_find_pets)
                CamEditDefine.InstantSearchType.VEHICLE -> resourceRepository.getString(R.string.summary_find_vehicles)
                CamEditDefine.InstantSearchType.MD -> resourceRepository.getString(R.string.summary_find_motion)
            }
            // With type NONE, no entry is checked.
            val isChecked = conditions.type == type

            InstantSearchFilterSheetState.Type(
                type = type,
                title = title,
                iconId = iconId,
                description = description,
                isChecked = isChecked,
            )
        }

        return InstantSearchFilterSheetState(
            isShowing = chooseInstantSearchType,
            types = typeState,
        )
    }

    private fun createDateFilterSheetState(
        conditions: LoadConditions,
    ): DateFilterSheetState {
        val types = listOf(
            DateInterval.TODAY,
            DateInterval.LAST_7_DAYS,
            DateInterval.LAST_14_DAYS,
            DateInterval.LAST_30_DAYS,
            DateInterval.CUSTOM,
        )

        val intervals = types.map { interval ->
            val text: String = when (interval) {
                DateInterval.TODAY -> resourceRepository.getString(R.string.todaytext)
                DateInterval.LAST_7_DAYS -> resourceRepository.getString(R.string.last_num_days, "7")
                DateInterval.LAST_14_DAYS -> resourceRepository.getString(R.string.last_num_days, "14")
                DateInterval.LAST_30_DAYS -> resourceRepository.getString(R.string.last_num_days, "30")
                DateInterval.CUSTOM -> resourceRepository.getString(R.string.custom)
            }

            // The custom flag takes priority: when it is set, only CUSTOM is checked, whatever the
            // range. Otherwise the stored range is mapped back to a preset, and a null range or
            // one that maps to no interval leaves every entry unchecked.
            val isChecked: Boolean = if (conditions.isTimeRangeCustom) {
                interval == DateInterval.CUSTOM
            } else {
                conditions.timeMillisRange?.toLongRange()?.let { DateInterval.getToDateInterval(it) } == interval
            }

            DateFilterSheetState.Type(
                interval = interval,
                text = text,
                isChecked = isChecked,
            )
        }

        // Without a stored range, the sheet opens on the current day. The sort order is always the
        // default.
        return DateFilterSheetState(
            intervals = intervals,
            timeRange = conditions.timeMillisRange?.toLongRange() ?: DateTimeRangeHelper.getCurrentDayMillisRange(),
            sortOrder = LoadConditions.DEFAULT_SORT_ORDER,
        )
    }


    /**
     * Chooses the chips from the type and the range. With neither set, there is one Search chip.
     * With only a range set, there is one checked date chip showing the range. With a type set,
     * there is a type chip plus a generic Date chip that is checked only when a range exists.
     */
    private fun createFilterStates(loadConditions: LoadConditions): List<FilterState> {
        val filterStates: MutableList<FilterState> = mutableListOf()

        val type: CamEditDefine.InstantSearchType = loadConditions.type
        val timeRange: Pair<Long, Long>? = loadConditions.timeMillisRange

        when {
            timeRange == null && type == CamEditDefine.InstantSearchType.NONE -> {
                // Search button
                filterStates.add(
                    SearchFilterState(
                        shouldShow = true,
                        isChecked = false,
                        text = resourceRepository.getString(R.string.str_search),
                    ),
                )
            }

            // Example: filterByDate(range, false) while the type is NONE gives a single checked
            // date chip whose label comes from getDateFilterString.
            timeRange != null && type == CamEditDefine.InstantSearchType.NONE -> {
                filterStates.add(
                    DateFilterState(
                        shouldShow = true,
                        isChecked = true,
                        text = getDateFilterString(
                            timeRange = timeRange.toLongRange(),
                            sortOrder = LoadConditions.DEFAULT_SORT_ORDER,
                            isCustom = loadConditions.isTimeRangeCustom,
                        ),
                    ),
                )
            }

            else -> {
                filterStates.add(
                    InstantSearchFilterState(
                        shouldShow = true,
                        isChecked = true,
                        text = getTypeFilterString(type),
                    ),
                )
                // Here the label is always the generic Date string. The range itself appears only
                // in the date sheet.
                filterStates.add(
                    DateFilterState(
                        shouldShow = true,
                        isChecked = timeRange != null,
                        text = resourceRepository.getString(R.string.str_date),
                    ),
                )
            }
        }

        return filterStates
    }

    /**
     * Custom ranges are formatted by DateFilterStringHelper. Any other range must map to a preset
     * interval, because the !! throws when getToDateInterval returns null.
     */
    private fun getDateFilterString(
        timeRange: LongRange,
        sortOrder: SortOrder,
        isCustom: Boolean,
    ): String = if (isCustom) {
        DateFilterStringHelper.getCustomDateFilterString(timeRange, sortOrder)
    } else {
        when (DateInterval.getToDateInterval(timeRange)!!) {
            DateInterval.TODAY -> resourceRepository.getString(R.string.today)
            DateInterval.LAST_7_DAYS -> resourceRepository.getString(R.string.last_num_days, "7")
            DateInterval.LAST_14_DAYS -> resourceRepository.getString(R.string.last_num_days, "14")
            DateInterval.LAST_30_DAYS -> resourceRepository.getString(R.string.last_num_days, "30")
            DateInterval.CUSTOM -> DateFilterStringHelper.getCustomDateFilterString(timeRange, sortOrder)
        }
    }

    /**
     * Uses the same type-to-string mapping as the titles in createInstantSearchFilterSheetState.
     */
    private fun getTypeFilterString(type: CamEditDefine.InstantSearchType): String = when (type) {
        CamEditDefine.InstantSearchType.NONE -> resourceRepository.getString(R.string.instant_search_title)
        CamEditDefine.InstantSearchType.PEOPLE -> resourceRepository.getString(R.string.people)
        CamEditDefine.InstantSearchType.PETS -> resourceRepository.getString(R.string.pets)
        CamEditDefine.InstantSearchType.VEHICLE -> resourceRepository.getString(R.string.vehicle)
        CamEditDefine.InstantSearchType.MD -> resourceRepository.getString(R.string.motion)
    }
}
