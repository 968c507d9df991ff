/*
 * Drives SplashActivity and MainActivity from seeded settings. Each test adds or replaces whole
 * documents over the defaults from settings() and serves images, store and stream URLs from a
 * local server that logs every request. Each test then asserts on what host.run reports for a
 * condition on the top activity within a span in milliseconds.
 */
package com.evnevia.radiofmhorizonte

import android.content.Intent
import android.view.View
import com.evnevia.radiofmhorizonte.model.SocialLink
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Start and splash, the update prompt and the main screen built from the remote settings. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = LocalServer()
    private val host = Host()

    @After
    fun close() = server.close()

    /**
     * single() fails the test if no view, or more than one, carries the text.
     */
    private fun click(text: String) {
        val found = ArrayList<View>()
        host.top.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
    }

    @Test
    fun splashShowsItsImageForFourSecondsThenTheMainScreen() {
        seed(settings(server.url, "simgbg" to mapOf("url" to "${server.url}/splash.png")))
        host.launch(SplashActivity::class.java)
        // Not the main screen after 3000 ms but the main screen by 6000, with the image requested
        // meanwhile, so the handover falls between the two.
        assertFalse(host.run(3000) { host.top is MainActivity })
        assertTrue("/splash.png" in server.requests)
        assertTrue(host.run(3000) { host.top is MainActivity })
    }

    @Test
    fun aSplashLeftBeforeTheReadOrDuringTheWaitOpensNothing() {
        seed(settings(server.url, "simgbg" to mapOf("url" to "${server.url}/splash.png")))
        // A splash destroyed right after create, before its settings read can report back.
        Robolectric.buildActivity(SplashActivity::class.java).create().destroy()
        host.launch(SplashActivity::class.java)
        host.run(200)
        // A second splash is torn down 200 ms in, during the image wait; neither may open
        // MainActivity.
        host.activities.last().pause().stop().destroy()
        assertFalse(host.run(4500) { host.activities.any { it.get() is MainActivity } })
    }

    @Test
    fun withoutASplashImageTheMainScreenFollowsAtOnce() {
        // The defaults hold imgbg but no simgbg document, so there is no splash image to wait for.
        seed(settings(server.url))
        host.launch(SplashActivity::class.java)
        assertTrue(host.run(500) { host.top is MainActivity })
    }

    @Test
    fun aNewerVersionOpensTheUpdatePrompt() {
        // A remote appversion of 9, above the default 8 that opens no prompt, brings up
        // UpdateDetected.
        seed(settings(server.url, "profile" to mapOf("appversion" to 9, "playstore" to "${server.url}/store")))
        host.launch(SplashActivity::class.java)
        assertTrue(host.run(500) { host.top is UpdateDetected })
        val prompt = host.top
        click("Actualizar")
        host.run(0)
        assertEquals(Intent.ACTION_VIEW, host.external.single().action)
        assertEquals("${server.url}/store", host.external.single().dataString)
        assertTrue(prompt.isFinishing)

        host.launch(SplashActivity::class.java)
        assertTrue(host.run(500) { host.top is UpdateDetected })
        click("Ahora no")
        assertTrue(host.run(500) { host.top is MainActivity })
    }

    @Test
    fun aNewerVersionWithoutAStoreLinkGoesToTheMainScreen() {
        // Replacing the whole profile document leaves it without playstore, so the prompt is
        // skipped.
        seed(settings(server.url, "profile" to mapOf("appversion" to 9)))
        host.launch(SplashActivity::class.java)
        assertTrue(host.run(500) { host.top is MainActivity })
    }

    @Test
    fun theDrawerListsTheLogoTheSectionsAndTheConfiguredLinksInOrder() {
        // The empty twitter link is left out. The drawer shows logo, message, schedule, web,
        // facebook, whatsapp and pols in a fixed order that differs from the seed's, and the empty
        // rss_url hides listRss.
        seed(settings(server.url, "profile" to mapOf(
            "pols" to "${server.url}/pols", "twitter" to "", "whatsapp" to "549", "facebook" to "${server.url}/fb",
            "web" to "${server.url}/web")))
        val main = host.launch(MainActivity::class.java)
        assertEquals(View.VISIBLE, main.drawerLayout.visibility)
        val menu = main.listMenu.adapter
        val entries = (0 until menu.count).map { menu.getItem(it) as SocialLink }
        assertEquals("${server.url}/logo.png", entries[0].value)
        assertEquals(listOf(R.string.menu_message, R.string.menu_programacion, R.string.sitio_web, R.string.facebook,
            R.string.whatsapp, R.string.pols), entries.drop(1).map { it.name })
        assertEquals(View.GONE, main.listRss.visibility)
    }

    @Test
    fun aFailedSettingsLoadClosesTheScreen() {
        // A missing seed file makes the load fail, and the screen answers with a toast and
        // finishes.
        System.setProperty("firestore.seed", "/nonexistent/seed.json")
        val main = host.launch(MainActivity::class.java)
        assertEquals(main.getString(R.string.msg_try_again_later), ShadowToast.getTextOfLatestToast())
        assertTrue(main.isFinishing)
    }
}
