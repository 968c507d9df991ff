package com.evnevia.radiofmhorizonte.services

import android.os.Handler
import android.os.Looper
import java.io.DataInputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Reads the stream's ICY metadata on a background thread every few seconds until stop(), and tells
 * the listener on the main thread of each new title.
 */
class MetadataService(private val url: String, private val listener: OnMetadataListener) {

    interface OnMetadataListener {
        fun onMetadataRetrieved(artist: String?, title: String?)
    }

    @Volatile private var running = false
    @Volatile private var connection: HttpURLConnection? = null
    private var thread: Thread? = null

    fun start() {
        running = true
        thread = Thread {
            var reported = false
            var last: String? = null
            while (running) {
                val streamTitle = try { readStreamTitle() } catch (e: Exception) { null }
                // The first read is always reported, even when null, so a stream without metadata
                // still reaches the listener. After that, only changes are reported. The running
                // check drops a title read after stop().
                if (running && (!reported || streamTitle != last)) {
                    reported = true
                    last = streamTitle
                    // "Artist - Title" splits in two; a title without " - " comes whole, with no artist.
                    val parts = streamTitle?.split(" - ", limit = 2)
                    // "Artista - Cancion" gives ("Artista", "Cancion"), "Solo musica" gives ("",
                    // "Solo musica"), and null gives (null, null).
                    val artist = if (parts == null) null else if (parts.size == 2) parts[0] else ""
                    val title = parts?.last()
                    // running is checked again on the main thread, so nothing is delivered after
                    // stop(), even if it was already posted.
                    Handler(Looper.getMainLooper()).post { if (running) listener.onMetadataRetrieved(artist, title) }
                }
                try { Thread.sleep(POLL_MILLIS) } catch (e: InterruptedException) { }
            }
        }.apply { start() }
    }

    fun stop() {
        running = false
        // Disconnecting breaks a blocking read, and the interrupt cuts the sleep, so the thread
        // ends soon after stop().
        connection?.disconnect()
        thread?.interrupt()
    }

    /** The StreamTitle of the first metadata block, or null when the stream gives none. */
    private fun readStreamTitle(): String? {
        val conn = URL(url).openConnection() as HttpURLConnection
        connection = conn
        try {
            conn.setRequestProperty("Icy-MetaData", "1")
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            // Without an icy-metaint header the server sends no metadata blocks, so there is no
            // title to read.
            val metaInt = conn.getHeaderField("icy-metaint")?.toIntOrNull() ?: return null
            val input = DataInputStream(conn.inputStream)
            input.skipBytes(metaInt)
            // The length byte counts 16-byte units: 2 means a 32-byte block. At end of stream
            // read() gives -1, the negative size throws, and start() takes that as null.
            val block = ByteArray(input.read() * 16)
            input.readFully(block)
            val metadata = String(block, Charsets.UTF_8)
            return Regex("StreamTitle='(.*?)';").find(metadata)?.groupValues?.get(1)?.takeIf { it.isNotEmpty() }
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        private const val POLL_MILLIS = 5000L
    }
}
