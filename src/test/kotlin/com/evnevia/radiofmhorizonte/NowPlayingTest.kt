/*
 * nowPlaying makes the local server play a stream with the ICY title "Artista - Cancion" and
 * answer the Last.fm path with a canned JSON reply. It points lastfm.api.root at the server, so
 * LastFMService queries it. Settings turn metadata on and give an API key, then MainActivity
 * launches.
 */
package com.evnevia.radiofmhorizonte

import android.app.NotificationManager
import android.content.Context
import com.evnevia.radiofmhorizonte.const_.Const
import com.evnevia.radiofmhorizonte.services.MetadataService
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The stream's ICY title on screen and in the notification, and the track's cover from Last.fm. */
@RunWith(RobolectricTestRunner::class)
class NowPlayingTest {
    private val server = LocalServer()
    private val host = Host()

    @After
    fun close() = server.close()

    private fun nowPlaying(lastFmAnswer: String): MainActivity {
        server.stream("/stream", "Artista - Cancion")
        server.text("/2.0/", lastFmAnswer)
        // System properties are process-wide, so this root stays set for later tests in the same
        // process.
        System.setProperty("lastfm.api.root", "${server.url}/2.0/")
        seed(settings(server.url, "radio" to mapOf("url" to "${server.url}/stream", "showMetadata" to true, "lastFmApiKey" to "clave")))
        return host.launch(MainActivity::class.java)
    }

    @Test
    fun theTitleAndTheTracksCoverShow() {
        // The extralarge entry is empty, so LastFMService, walking the sizes from the end, skips
        // it and settles on large.png.
        val main = nowPlaying("""{"track":{"album":{"image":[{"#text":"${server.url}/small.png","size":"small"},
            {"#text":"${server.url}/large.png","size":"large"},{"#text":"","size":"extralarge"}]}}}""")
        assertTrue(host.run { main.streamingTitle.text == "Artista - Cancion" })
        val manager = main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals("Artista - Cancion", shadowOf(manager).getNotification(Const.NOTIFICATION_ID).extras.getString("android.title"))
        assertTrue(host.run { glideModel(main.logo) == "${server.url}/large.png" })
        // The query lists its parameters in the order LastFMService appends them, with artist and
        // track split from the ICY title at " - ".
        assertTrue(server.requests.any { it.startsWith("/2.0/?method=track.getInfo&api_key=clave&artist=Artista&track=Cancion") })
    }

    @Test
    fun withoutACoverTheConfiguredLogoComesBack() {
        val main = nowPlaying("""{"error":6,"message":"Track not found"}""")
        // The logo's current tag is kept so that a different tag later shows the logo was loaded
        // again.
        val configured = main.logo.tag
        assertTrue(host.run { server.requests.any { it.startsWith("/2.0/") } && main.logo.tag !== configured })
        assertEquals("${server.url}/logo.png", glideModel(main.logo))
    }

    @Test
    fun aTitleWithoutArtistComesWholeAndAStreamWithoutMetadataHasNone() {
        server.stream("/solo", "Solo musica")
        server.stream("/plain", null)
        val heard = mutableMapOf<String, Pair<String?, String?>>()
        for (path in listOf("/solo", "/plain")) {
            // MetadataService is used directly here, without MainActivity, and stopped after each
            // path so its polling thread ends.
            val service = MetadataService("${server.url}$path", object : MetadataService.OnMetadataListener {
                override fun onMetadataRetrieved(artist: String?, title: String?) {
                    heard[path] = artist to title
                }
            })
            service.start()
            // The first poll reports even a null title, so host.run can wait for each path's
            // entry.
            assertTrue(host.run { path in heard })
            service.stop()
        }
        // "Solo musica" has no " - ", so it comes whole with an empty artist. "/plain" sends no
        // icy-metaint header, so both values are null.
        assertEquals("" to "Solo musica", heard["/solo"])
        assertEquals(null to null, heard["/plain"])
    }
}
