package com.zalvono.bee.cam.ui.eventlist

import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalvono.bee.cam.data.remote.CameraWebApi
import com.zalvono.bee.cam.data.remote.EventWebApi
import com.zalvono.bee.cam.download.DownloadManager
import com.zalvono.bee.cam.domain.auth.BCLoginManager
import com.zalvono.bee.cam.ui.component.beecamplayer.model.BeeCamPlayerData
import com.zalvono.bee.cam.ui.component.filters.model.CameraFilterState
import com.zalvono.bee.cam.ui.component.filters.model.DateFilterState
import com.zalvono.bee.cam.ui.event.model.Event
import com.zalvono.bee.cam.ui.event.model.ScrollTarget
import com.zalvono.bee.cam.ui.eventlist.model.EventTypeFilterState
import com.zalvono.bee.cam.ui.settings.errorText
import com.zalvono.dscam.R
import com.zalvono.sylibx.webapi.ConnectionManager
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The events of the station's cameras, loaded page by page (newest first) with the chosen filters
 * (camera, day, type), their actions on the station, and the event open in the player.
 */
class EventListViewModel(private val context: Context) : ViewModel() {
    companion object {
        const val PAGE_SIZE = 12
    }

    private val _uiState = MutableStateFlow(EventListUiState())
    val uiState: StateFlow<EventListUiState> = _uiState.asStateFlow()
    private var loadJob: Job? = null

    init {
        viewModelScope.launch {
            try {
                val cameras = CameraWebApi.list(connection()).map { it.toCamera() }
                _uiState.update { it.copy(cameras = cameras) }
            } catch (e: Exception) {
                fail(e)
            }
            reload()
        }
    }

    /** The next page, unless one is loading or the station has no more. */
    fun loadMore() {
        if (loadJob?.isActive == true || !_uiState.value.hasMore) return
        loadJob = viewModelScope.launch { loadPage() }
    }

    fun filterByCamera(cameraId: Int) = reload { it.copy(cameraId = cameraId) }

    fun filterByDate(date: LocalDate) = reload { it.copy(date = date) }

    fun filterByType(type: Event.Type) = reload { it.copy(type = type) }

    fun clearFilters() = reload { it.copy(cameraId = null, date = null, type = null) }

    fun setFavorite(id: Long, type: Event.Type, favorite: Boolean) = act({ EventWebApi.setFavorite(it, id, type.name, favorite) }) { events ->
        events.map { if (it.id == id && it.type == type) it.copy(isFavorite = favorite) else it }
    }

    fun delete(id: Long, type: Event.Type) = act({ EventWebApi.delete(it, id, type.name) }) { events ->
        events.filterNot { it.id == id && it.type == type }
    }

    /** The event's video into the download queue, saved in the phone's Downloads folder of the app. */
    fun download(id: Long, type: Event.Type) = DownloadManager.getInstance().enqueue(context, listOf(
        DownloadManager.Task(EventWebApi.API_EVENT, "stream", mapOf("id" to id.toString(), "type" to type.name), "event_${type.name.lowercase()}_$id.mp4"),
    ))

    /** A share of the event: what, where and when. */
    fun shareIntent(id: Long, type: Event.Type): Intent? {
        val event = find(id, type) ?: return null
        val time = DateUtils.formatDateTime(context, event.time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_TIME)
        val text = context.getString(R.string.event_share_text, context.getString(event.type.title), event.cameraName, time)
        return Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null)
    }

    fun open(id: Long, type: Event.Type) {
        _uiState.update { it.copy(playing = ScrollTarget(id, type)) }
        loadMoreAtLast()
    }

    /** To the event [step] places after (or before) the one in the player. */
    fun move(step: Int) {
        val state = _uiState.value
        val index = state.events.indexOfFirst { it.id == state.playing?.id && it.type == state.playing.type }
        val next = state.events.getOrNull(index + step) ?: return
        open(next.id, next.type)
    }

    /** Back from the player: the list shows the event last played. */
    fun close() = _uiState.update { it.copy(playing = null, scrollTarget = it.playing) }

    fun find(id: Long, type: Event.Type): Event? = _uiState.value.events.firstOrNull { it.id == id && it.type == type }

    /** The stream of the event's video, with the session's cookies. */
    fun playerData(event: Event): BeeCamPlayerData? = runCatching {
        EventWebApi.stream(connection(), event.id, event.type.name).let { (url, headers) -> BeeCamPlayerData(listOf(url), headers) }
    }.getOrNull()

    fun clearError() = _uiState.update { it.copy(error = null) }

    /** The player's event is the last loaded one: the next page comes, so that it has a next one. */
    private fun loadMoreAtLast() {
        val state = _uiState.value
        if (state.events.lastOrNull()?.let { it.id == state.playing?.id && it.type == state.playing.type } == true) loadMore()
    }

    private fun reload(change: (EventListUiState) -> EventListUiState = { it }) {
        loadJob?.cancel()
        _uiState.update { change(it).withEvents(emptyList(), hasMore = false).copy(isLoading = true, scrollTarget = null) }
        loadJob = viewModelScope.launch { loadPage() }
    }

    private suspend fun loadPage() {
        val state = _uiState.value
        try {
            val zone = ZoneId.systemDefault()
            val from = state.date?.atStartOfDay(zone)?.toEpochSecond()
            val to = state.date?.plusDays(1)?.atStartOfDay(zone)?.toEpochSecond()?.minus(1)
            val page = EventWebApi.list(connection(), state.events.size, PAGE_SIZE, state.cameraId, from, to, state.type?.name)
            val names = state.cameras.associate { it.id to it.name }
            val events = state.events + page.events.map { vo ->
                // a kind of detection the app does not know is shown as motion
                val type = Event.Type.entries.firstOrNull { it.name == vo.type } ?: Event.Type.MOTION
                Event(vo.id, type, vo.time * 1000, vo.cameraId, names[vo.cameraId].orEmpty(), vo.favorite)
            }
            _uiState.update { it.withEvents(events, hasMore = events.size < page.total).copy(isLoading = false) }
            loadMoreAtLast()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            fail(e)
        }
    }

    private fun act(call: suspend (ConnectionManager) -> Unit, change: (List<Event>) -> List<Event>) {
        viewModelScope.launch {
            try {
                call(connection())
                _uiState.update { it.withEvents(change(it.events), it.hasMore) }
            } catch (e: Exception) {
                fail(e)
            }
        }
    }

    /** The state with these events: a date header before each day's events, loading-more last while the station has more. */
    private fun EventListUiState.withEvents(events: List<Event>, hasMore: Boolean): EventListUiState {
        val zone = ZoneId.systemDefault()
        val items = ArrayList<EventListUiState.Item>()
        var day: LocalDate? = null
        for (event in events) {
            val date = java.time.Instant.ofEpochMilli(event.time).atZone(zone).toLocalDate()
            if (date != day) items += EventListUiState.Item.DateHeader(date).also { day = date }
            items += EventListUiState.Item.Event(event)
        }
        if (hasMore) items += EventListUiState.Item.LoadingMore
        return copy(events = events, items = items, hasMore = hasMore, filterStates = filterStates())
    }

    /** The chips: camera, date and type, each checked and showing its choice once set. */
    private fun EventListUiState.filterStates() = listOf(
        CameraFilterState(true, cameraId != null, cameras.firstOrNull { it.id == cameraId }?.name ?: context.getString(R.string.event_filter_camera)),
        DateFilterState(true, date != null, date?.let { dateText(it) } ?: context.getString(R.string.event_filter_date)),
        EventTypeFilterState(true, type != null, context.getString(type?.title ?: R.string.event_filter_type)),
    )

    private fun dateText(date: LocalDate) = DateUtils.formatDateTime(
        context, date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR,
    )

    private fun fail(e: Exception) = _uiState.update {
        it.copy(isLoading = false, error = e.errorText(context))
    }

    private fun connection(): ConnectionManager = BCLoginManager.getConnectionManager(context) ?: throw IllegalStateException("not logged in")
}
