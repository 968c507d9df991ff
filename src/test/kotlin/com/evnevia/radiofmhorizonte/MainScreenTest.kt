/*
 * Each test seeds the app's settings, built from a local server whose "/stream" has no ICY title.
 * It then launches MainActivity through Host and drives its views directly: clicks, drawer items
 * by position, and Back. Waiting goes through host.run, which moves the main looper and forwards
 * started activities and services.
 */
package com.evnevia.radiofmhorizonte

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.view.View
import android.webkit.WebView
import com.evnevia.radiofmhorizonte.fragments.FragmentProgramacion
import com.evnevia.radiofmhorizonte.fragments.FragmentSendMessage
import com.evnevia.radiofmhorizonte.fragments.FragmentWeb
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Volume, the drawer's sections and Back, watch us live and share, on the main screen. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val server = LocalServer().apply { stream("/stream", null) }
    private val host = Host()

    @After
    fun close() = server.close()

    /**
     * Each pair names a settings section and the values to put in it, on top of the settings built
     * from the server URL.
     */
    private fun main(vararg changes: Pair<String, Map<String, Any?>>): MainActivity {
        seed(settings(server.url, *changes))
        return host.launch(MainActivity::class.java)
    }

    private fun MainActivity.openMenu(position: Int) {
        // performItemClick with no view fires the list's item listener for that position. run(0)
        // then lets the resulting fragment transaction or started activity settle.
        listMenu.performItemClick(null, position, 0)
        host.run(0)
    }

    @Test
    fun volumeButtonsChangeTheMusicVolumeAndTheBarShowsIt() {
        val main = main()
        val audio = main.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The volume starts at 5 so single steps can be checked both ways: up to 6, then down
        // twice to 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        main.btnVUp.performClick()
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(6, main.seekBarVolume.progress)
        main.btnVDown.performClick()
        main.btnVDown.performClick()
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(4, main.seekBarVolume.progress)
    }

    @Test
    fun drawerEntriesOpenTheirSectionAndBackClosesIt() {
        val main = main()
        // Position 1 is the message form, 2 the schedule, 3 the web page and 4 the chat, as the
        // assertions below expect.
        main.openMenu(1)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.frameLayout) is FragmentSendMessage)
        assertEquals(View.VISIBLE, main.frameLayout.visibility)
        // Back with a section open hides the fragment container and shows the main content again.
        main.onBackPressed()
        assertEquals(View.GONE, main.frameLayout.visibility)
        assertEquals(View.VISIBLE, main.contentMain.visibility)

        main.openMenu(2)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.frameLayout) is FragmentProgramacion)
        main.onBackPressed()

        main.openMenu(3)
        val web = main.supportFragmentManager.findFragmentById(R.id.frameLayout) as FragmentWeb
        val page = web.view!!.findViewById<WebView>(R.id.webView)
        assertEquals("${server.url}/web", shadowOf(page).lastLoadedUrl)
        // Two history entries let the WebView go back. The first Back therefore steps back within
        // the page, and only the second closes the section.
        shadowOf(page).pushEntryToHistory("${server.url}/web")
        shadowOf(page).pushEntryToHistory("${server.url}/web/other")
        main.onBackPressed()
        assertEquals(View.VISIBLE, main.frameLayout.visibility)
        main.onBackPressed()
        assertEquals(View.GONE, main.frameLayout.visibility)
    }

    @Test
    fun theDrawerScrollsPastTheLogo() {
        val list = main().listMenu
        list.adapter = list.adapter
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 300, 100)
        // Two scrolls of 99 pixels in a list 100 pixels high move past the first row, the logo,
        // only if the drawer scrolls.
        repeat(2) { list.scrollListBy(99) }
        assertTrue(list.firstVisiblePosition > 0)
    }

    @Test
    fun whatsAppOpensAChatWithTheNumberAndKeepsTheScreen() {
        val main = main()
        main.openMenu(4)
        // The chat opens as a VIEW intent with no component, so Host keeps it in external instead
        // of launching it.
        val chat = host.external.single { it.action == Intent.ACTION_VIEW }
        assertEquals(Intent.ACTION_VIEW, chat.action)
        assertEquals("https://api.whatsapp.com/send?phone=5491100000000", chat.dataString)
        assertEquals(View.GONE, main.frameLayout.visibility)
        assertEquals(View.VISIBLE, main.contentMain.visibility)
    }

    @Test
    fun theLiveButtonTogglesTheVideoPageAndPausesTheRadio() {
        val main = main()
        // Launching starts StreamingService. Host drops it once it stops itself, so a null service
        // means the radio stopped.
        assertTrue(host.run { host.service != null })
        main.btnWatchUsLive.performClick()
        assertTrue(host.run { host.service == null })
        assertEquals(View.VISIBLE, main.contentLive.visibility)
        val live = main.supportFragmentManager.findFragmentByTag("watchUsLiveFragment")!!
        assertEquals("${server.url}/live", shadowOf(live.view!!.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        main.btnBackToRadio.performClick()
        assertTrue(host.run { host.service != null })
        assertEquals(View.VISIBLE, main.contentMain.visibility)
        assertNull(main.supportFragmentManager.findFragmentByTag("watchUsLiveFragment"))
    }

    @Test
    fun shareSendsTheStoreLinkOrSaysItCant() {
        var main = main()
        // The chooser is the share sheet. Its EXTRA_INTENT holds the text to send: the share
        // message, a space, then the store URL from the seeded settings.
        main.onShareClick(main.contentMain)
        host.run(0)
        val chooser = host.external.single { it.action == Intent.ACTION_CHOOSER }
        val share = chooser.extras!!.get(Intent.EXTRA_INTENT) as Intent
        assertEquals(main.getString(R.string.msg_share) + " ${server.url}/store", share.getStringExtra(Intent.EXTRA_TEXT))

        // When the profile section holds only a web URL, sharing fails with a toast instead of a
        // chooser.
        main = main("profile" to mapOf("web" to "${server.url}/web"))
        main.onShareClick(main.contentMain)
        assertEquals(main.getString(R.string.msg_sww), ShadowToast.getTextOfLatestToast())
    }
}
