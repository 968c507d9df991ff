/*
 * playing seeds settings, launches MainActivity and waits until its loader is hidden; by then the
 * tests expect StreamingService to be running under Host. Radio state is read through the shadowed
 * service, the notification manager and the play button's drawable. A null host.service marks a
 * stopped radio.
 */
package com.evnevia.radiofmhorizonte

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.ImageView
import com.evnevia.radiofmhorizonte.const_.Const
import com.evnevia.radiofmhorizonte.services.StreamingService
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The radio played by StreamingService, its controls and the notification's stop action. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val server = LocalServer().apply { stream("/stream", null) }
    private val host = Host()

    @After
    fun close() = server.close()

    /**
     * Gives the resource ID the drawable was created from, which tells the play icon from the
     * pause icon.
     */
    private fun icon(view: ImageView) = shadowOf(view.drawable).createdFromResId

    private fun playing(vararg changes: Pair<String, Map<String, Any?>>): MainActivity {
        seed(settings(server.url, *changes))
        val main = host.launch(MainActivity::class.java)
        assertTrue(host.run { main.loader.visibility == View.GONE })
        return main
    }

    @Test
    fun theStreamPlaysInTheForegroundAndTheTimeCounts() {
        val main = playing()
        val service = host.service!!.get()
        assertEquals("Streaming...", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        assertTrue(server.requests.contains("/stream"))
        // The timer shows one second right after start, and 2.5 seconds more of looper time reach
        // 00:00:03.
        assertEquals("00:00:01", main.timer.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals("00:00:03", main.timer.text.toString())
        assertEquals(R.drawable.ic_pause_black_24dp, icon(main.btnPlayPause))

        main.btnPlayPause.performClick()
        assertTrue(host.run { host.service == null })
        assertEquals(R.drawable.ic_play_arrow_black_24dp, icon(main.btnPlayPause))
        main.btnPlayPause.performClick()
        assertTrue(host.run { host.service != null })
        assertEquals(R.drawable.ic_pause_black_24dp, icon(main.btnPlayPause))
    }

    @Test
    fun aStreamThatCantBeOpenedDisablesTheControls() {
        // The server does not serve this path, so the player fails. That disables play and both
        // volume buttons and shows a toast.
        val main = playing("radio" to mapOf("url" to "${server.url}/missing"))
        assertFalse(main.btnPlayPause.isEnabled)
        assertFalse(main.btnVUp.isEnabled)
        assertFalse(main.btnVDown.isEnabled)
        assertEquals(main.getString(R.string.msg_sww_streaming), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutARadioUrlNothingPlays() {
        // The radio section has no url. Nothing may start, not even a start left pending for Host
        // to forward.
        val main = playing("radio" to mapOf("desc" to "Sin radio"))
        assertEquals(main.getString(R.string.msg_radio_not_found), ShadowToast.getTextOfLatestToast())
        assertNull(host.service)
        assertNull(shadowOf(host.app).peekNextStartedService())
    }

    @Test
    fun aMainScreenClosedBeforeItsSettingsLoadPlaysAndHearsNothing() {
        seed(settings(server.url))
        // The screen is destroyed before its settings load. run(200) gives any late settings
        // callback time to finish, and it must start no service.
        val main = Robolectric.buildActivity(MainActivity::class.java).create().destroy().get()
        host.run(200)
        assertNull(host.service)
        // An error result broadcast after destruction must leave the play button enabled, showing
        // the screen no longer listens.
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent("ExoPlayerResult").putExtra("result", StreamingService.RESULT_ERROR))
        host.run(0)
        assertTrue(main.btnPlayPause.isEnabled)
    }

    @Test
    fun aSecondStartReplacesTheRunningPlayer() {
        // "/slow" answers 404 after 300 ms, so the first start is still opening when the second
        // arrives.
        server.on("/slow") { Thread.sleep(300); it.sendResponseHeaders(404, -1) }
        for (path in listOf("/slow", "/stream"))
            host.app.startService(Intent(host.app, StreamingService::class.java).setAction(StreamingService.ACTION_START).putExtra("url", server.url + path))
        // A false result means the service never stopped during 1.5 seconds, so the late 404 of
        // the replaced start did not end playback.
        assertFalse(host.run(1500) { host.service == null })
    }

    @Test
    fun theNotificationsStopActionStopsTheRadio() {
        val main = playing()
        val manager = main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(Const.NOTIFICATION_ID)
        // Sending the first action's PendingIntent reaches BroadcastStopRadio, which asks the
        // service to stop; the screen then shows the play icon again.
        notification.actions[0].actionIntent.send()
        assertTrue(host.run { host.service == null })
        assertEquals(R.drawable.ic_play_arrow_black_24dp, icon(main.btnPlayPause))
    }
}
