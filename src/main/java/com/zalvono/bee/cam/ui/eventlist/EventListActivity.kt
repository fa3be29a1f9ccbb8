/*
 * Hosts the event list and the event player in one activity, choosing between them on each
 * recomposition from the view model's state. When uiState.playing names an event that is still
 * among the loaded events, the player shows that event; otherwise the list shows. Closing the
 * player clears playing, and the list comes back scrolled to that event. Sharing goes through the
 * view model's chooser intent. Detection settings open another activity with the event's camera
 * id.
 */
package com.zalvono.bee.cam.ui.eventlist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.zalvono.bee.cam.ui.eventplayer.EventPlayerScreen
import com.zalvono.dscam.cameraedit.CamDetectSettingsActivity

/** The events of the station's cameras (EventListScreen), and the player of the one opened from it. */
class EventListActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(context, EventListActivity::class.java)
    }

    /**
     * Built with the application context rather than the activity. The view model outlives
     * rotation, so the loaded pages and the playing event survive it.
     */
    val viewModel: EventListViewModel by viewModels { viewModelFactory { initializer { EventListViewModel(applicationContext) } } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // the list and the player have their own top bars
        supportActionBar?.hide()
        setContent {
            val uiState by viewModel.uiState.collectAsState()
            // A playing event that can no longer be found leaves playing set but shows the list.
            // This happens after delete removed it, or after a reload emptied events.
            val playing = uiState.playing?.let { viewModel.find(it.id, it.type) }
            if (playing == null) {
                EventListScreen(viewModel, onBackClick = ::finish, onShareClick = ::share)
            } else {
                // playing came from find, so it is an element of events and its index is at least
                // 0.
                val index = uiState.events.indexOf(playing)
                // hasNext is also true while the station has more pages. open and move call
                // loadMoreAtLast, so the next page is requested when the last loaded event is
                // played.
                EventPlayerScreen(
                    event = playing,
                    playerData = remember(playing.id, playing.type) { viewModel.playerData(playing) },
                    hasPrevious = index > 0,
                    hasNext = index < uiState.events.lastIndex || uiState.hasMore,
                    onPrevious = { viewModel.move(-1) },
                    onNext = { viewModel.move(1) },
                    onClose = viewModel::close,
                    onSave = { viewModel.download(playing.id, playing.type) },
                    onShare = { share(playing.id, playing.type) },
                    onDetection = { startActivity(Intent(this, CamDetectSettingsActivity::class.java).putExtra("camId", playing.cameraId)) },
                )
            }
        }
    }

    private fun share(id: Long, type: com.zalvono.bee.cam.ui.event.model.Event.Type) {
        // shareIntent returns null for an event not in the loaded list, and then nothing starts.
        viewModel.shareIntent(id, type)?.let(::startActivity)
    }
}
