/*
 * Work a test waits for moves only inside run. Each pass idles the main looper, replays the
 * activity and service starts the app requested, and records any new toast. Work the app posts or
 * starts therefore happens between the test's checks.
 */
package com.evnevia.radiofmhorizonte

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.Toast
import com.evnevia.radiofmhorizonte.services.StreamingService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

/**
 * Android's part under Robolectric: runs the main looper, starts the app's activities and its
 * StreamingService as the app asks, and keeps the other intents it starts (VIEW, chooser) in [external].
 */
class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    val activities = mutableListOf<ActivityController<out Activity>>()
    val external = mutableListOf<Intent>()
    val toasts = mutableListOf<String>()
    private var lastToast: Toast? = null
    var service: ServiceController<StreamingService>? = null
    private var startId = 0

    /**
     * Gives the most recently launched activity that is not finishing, and throws when every one
     * is finishing.
     */
    val top: Activity get() = activities.last { !it.get().isFinishing }.get()

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T {
        val controller = Robolectric.buildActivity(type, intent).setup()
        activities += controller
        return controller.get()
    }

    /** Runs the app for up to [millis] of real time, until [done] holds; false when it never did. */
    fun run(millis: Long = 10000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            forward()
            // Robolectric keeps only the latest toast, so a toast replaced within one pass is
            // never recorded. The identity check stops one toast from being added on every pass.
            ShadowToast.getLatestToast()?.takeIf { it !== lastToast }?.let {
                lastToast = it
                toasts += ShadowToast.getTextOfLatestToast()
            }
            if (done()) return true
            // The deadline is checked after done, so run(0) still makes at least one pass and
            // returns whether done held.
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    private fun forward() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedActivity ?: break
            val name = intent.component?.className
            if (name == null) external += intent
            else {
                @Suppress("UNCHECKED_CAST")
                launch(Class.forName(name) as Class<Activity>, intent)
            }
        }
        while (true) {
            // A service that stopped itself is destroyed and dropped, so tests can wait for
            // service == null, and a later start builds a fresh StreamingService.
            service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
                it.destroy()
                service = null
            }
            val intent = shadow.nextStartedService ?: break
            // Starts go to the live controller, as Android delivers onStartCommand to the running
            // instance; startId rises by one per start.
            val controller = service ?: Robolectric.buildService(StreamingService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }
}
