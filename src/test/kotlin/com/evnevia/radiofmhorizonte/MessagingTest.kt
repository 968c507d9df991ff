/*
 * Each test starts MainActivity on seeded settings and delivers a push message straight to the
 * Messaging service. It then reads the notification back from the shadow NotificationManager under
 * its fixed ID. A tap is replayed by handing the notification's saved content intent to the
 * running MainActivity, after which host.top shows what opened.
 */
package com.evnevia.radiofmhorizonte

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.evnevia.radiofmhorizonte.const_.Const
import com.evnevia.radiofmhorizonte.services.Messaging
import kotlinx.android.synthetic.main.activity_full_screen_image.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Push messages: the notification, and the pushed image opened once in MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val server = LocalServer().apply { stream("/stream", null) }
    private val host = Host()

    @After
    fun close() = server.close()

    /** Delivers a push message to the app's messaging service, as the push service does. */
    private fun push(vararg data: Pair<String, String>): Notification {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setClass(host.app, Messaging::class.java)
        // The data pairs travel as extras on the MESSAGING_EVENT intent; the messaging service
        // builds the RemoteMessage data from them.
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        Robolectric.buildService(Messaging::class.java, intent).create().startCommand(0, 1)
        val manager = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(manager).getNotification(Const.FIREBASE_NOTIFICATION_ID)
    }

    /** Taps the notification: the singleTask MainActivity gets its intent in onNewIntent. */
    private fun tap(notification: Notification) {
        host.activities.first { it.get() is MainActivity }.newIntent(shadowOf(notification.contentIntent).savedIntent)
        // run(0) forwards whatever activity MainActivity starts in answer, such as
        // FullScreenImage.
        host.run(0)
    }

    @Test
    fun aMessageWithAnImageOpensItOnce() {
        seed(settings(server.url))
        host.launch(MainActivity::class.java)
        val notification = push("title" to "Foto del día", "body" to "Mira", "urlhq" to "${server.url}/foto.jpg")
        assertEquals("Foto del día", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(Const.FIREBASE_N_CHANNEL_ID, notification.channelId)

        tap(notification)
        val image = host.top as FullScreenImage
        assertEquals("Foto del día", image.fullTitle.text.toString())
        assertEquals("${server.url}/foto.jpg", glideModel(image.fullImage))

        // The second tap reuses the same notification, whose extras still carry "urlhq". The count
        // of one below checks that the image opens once per message, not once per tap.
        image.finish()
        tap(notification)
        // Finished activities stay in host.activities, so this count includes the first image
        // screen.
        assertEquals(1, host.activities.count { it.get() is FullScreenImage })
    }

    @Test
    fun aMessageWithoutAnImageOpensNone() {
        seed(settings(server.url))
        host.launch(MainActivity::class.java)
        // No "urlhq" is sent, so the tap intent carries no image extras and the show-image flag is
        // never raised.
        val notification = push("title" to "Aviso", "body" to "Hoy en vivo")
        assertEquals("Hoy en vivo", notification.extras.getString(Notification.EXTRA_TEXT))
        tap(notification)
        assertFalse(host.top is FullScreenImage)
    }
}
