package com.zalvono.bee.cam.download

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import android.os.Environment
import com.zalvono.bee.cam.LoggedInStation
import com.zalvono.nas.NasApi
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The download queue drained by its service, against the recordings of the NAS stand-in. */
@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private val station = LoggedInStation()
    private val manager = DownloadManager.getInstance()
    private val notifications get() = shadowOf(station.context.getSystemService(NotificationManager::class.java))
    private val downloads get() = station.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
    private lateinit var service: ServiceController<DownloadService>

    @Before
    fun setUp() = manager.reset()

    @After
    fun tearDown() {
        if (::service.isInitialized) service.destroy()
        station.nas.stop()
    }

    /**
     * Notifications are looked up by the hash of their tag: "download" for progress,
     * "download_result" for the outcome. Gives null if none is posted.
     */
    private fun text(notification: String) =
        notifications.getNotification(notification.hashCode())?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun task(id: Int) = DownloadManager.Task("SYNO.BeeCam.Recording", "download", mapOf("id" to "$id"), "recording_$id.mp4")

    /** Queues the recordings [ids]; the first time, hands the intent the queue started the service with to a new service. */
    private fun enqueue(vararg ids: Int) {
        manager.enqueue(station.context, ids.map(::task))
        val intent = shadowOf(station.context as Application).nextStartedService
        // Only the first call builds and starts a service. Later calls just queue the tasks and
        // leave the started-service intent unused.
        if (!::service.isInitialized) service = Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
    }

    /** Holds the stand-in's answers to downloads until the returned latch is counted down. */
    private fun holdDownloads() = CountDownLatch(1).also { gate ->
        val api = station.nas.apis.first { it.name == "SYNO.BeeCam.Recording" }
        val download = api.methods.getValue("download")
        // Registers the API again under its own name and path, with a download that waits on the
        // gate before calling the original. Downloads stay in progress until countDown.
        station.nas.register(listOf(NasApi(api.name, api.path, 1, 1, api.methods + ("download" to { call -> gate.await(); download(call) }))))
    }

    @Test
    fun cancelFromTheProgressNotificationDropsTheQueueAndStopsTheService() {
        val gate = holdDownloads()
        enqueue(100, 101)
        station.waitFor { text("download") == "Downloading 1/2" }
        // Presses the progress notification's only action, the cancel named by the test.
        notifications.getNotification("download".hashCode()).actions.single().actionIntent.send()
        station.waitFor { text("download_result") == "Canceled" }
        // Released only after the cancel, so the held request cannot finish a file.
        gate.countDown()
        station.waitFor { shadowOf(service.get()).isStoppedBySelf }
        assertFalse(File(downloads, "recording_100.mp4").exists())
        assertEquals(0, manager.downloadedTaskCount.value)
    }

    @Test
    fun theServiceStopsOnlyOnAnEmptyQueueAndOnTheForegroundTimeout() {
        enqueue(100)
        val end = System.currentTimeMillis() + 20_000
        // Waits up to 20 s for the first drain to reach FINISHED, without idling the main looper.
        while (manager.status.value !is DownloadManager.Status.FINISHED && System.currentTimeMillis() < end) Thread.sleep(10)
        // queued after the drain ended, before the service stopped: drained as well
        enqueue(101)
        station.waitFor { shadowOf(service.get()).isStoppedBySelf }
        station.waitFor { text("download_result") == "2 files downloaded" }
        assertTrue(File(downloads, "recording_101.mp4").exists())
        service.destroy()

        // Second case: a service created without an intent gets its start command only after the
        // queue is filled. It then times out while its download is held at the gate.
        val gate = holdDownloads()
        service = Robolectric.buildService(DownloadService::class.java).create()
        enqueue(102)
        service.startCommand(0, 1)
        station.waitFor { manager.status.value == DownloadManager.Status.PREPARING }
        service.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals("Canceled", text("download_result"))
        gate.countDown()
    }

    @Test
    fun resultTextNamesTheSuccessesAndFailures() {
        // getFinishedText is private, so it is reached by reflection. Each pair below is
        // (successes, failures).
        val finishedText = DownloadService::class.java.getDeclaredMethod("getFinishedText", Int::class.java, Int::class.java).apply { isAccessible = true }
        service = Robolectric.buildService(DownloadService::class.java).create()
        // Covers singular and plural counts, zero of both, and mixed results. For example, 1 to 2
        // gives "1 file downloaded, 2 failed".
        val texts = listOf(1 to 0, 0 to 0, 3 to 0, 0 to 1, 0 to 2, 1 to 1, 1 to 2, 2 to 1, 2 to 3)
            .map { (success, failed) -> finishedText.invoke(service.get(), success, failed).toString() }
        assertEquals(
            listOf(
                "1 file downloaded", "0 files downloaded", "3 files downloaded", "1 file failed to download",
                "2 files failed to download", "1 file downloaded, 1 failed", "1 file downloaded, 2 failed",
                "2 files downloaded, 1 failed", "2 files downloaded, 3 failed",
            ),
            texts,
        )
    }
}
