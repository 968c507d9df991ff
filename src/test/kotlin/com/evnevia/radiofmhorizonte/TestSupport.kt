package com.evnevia.radiofmhorizonte

import android.view.View
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Prefix of the settings documents; the same id keys the programmes and messages in SectionsTest.
 */
const val APP = "app/BXEgltc3QfNOnhYEyYwuhavS9QR2/app"

/** Points the Firestore stand-in at a new seed file holding these documents, by path. */
fun seed(docs: Map<String, Map<String, Any?>>) {
    // A new file per call, and getInstance is keyed by its path, so each seed gets a fresh
    // in-memory store.
    val file = File.createTempFile("seed", ".json")
    file.writeText(JSONObject(docs).toString())
    System.setProperty("firestore.seed", file.path)
}

/** The settings of a station at [url]; [changes] replaces whole documents. */
fun settings(url: String, vararg changes: Pair<String, Map<String, Any?>>): Map<String, Map<String, Any?>> = mapOf(
    "$APP/others" to mapOf("rss_url" to "", "video_in_home_url" to "$url/live"),
    "$APP/radio" to mapOf("desc" to "Radio de prueba", "url" to "$url/stream"),
    "$APP/profile" to mapOf("appversion" to 8, "playstore" to "$url/store", "web" to "$url/web", "whatsapp" to "5491100000000"),
    "$APP/imglogo" to mapOf("url" to "$url/logo.png"),
    "$APP/imgbg" to mapOf("url" to "$url/bg.png")
) + changes.map { (doc, fields) -> "$APP/$doc" to fields }

/** A web server on localhost: each path answers through its handler; others get 404. */
class LocalServer : AutoCloseable {
    /**
     * Port 0 takes any free port; url reads the one chosen.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    val requests = CopyOnWriteArrayList<String>()
    val url get() = "http://localhost:${server.address.port}"

    init {
        // A pool, so a stream held open for seconds does not block other requests.
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.toString()
            // -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
        }
        server.start()
    }

    fun on(path: String, handler: (HttpExchange) -> Unit) {
        server.createContext(path) { exchange ->
            requests += exchange.requestURI.toString()
            // use closes the exchange after the handler, even if it throws.
            exchange.use(handler)
        }
    }

    fun text(path: String, body: String, headers: Map<String, String> = emptyMap()) = on(path) { exchange ->
        headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** A stream of a few seconds of bytes, the ICY way when the client asks for metadata. */
    fun stream(path: String, streamTitle: String?) = on(path) { exchange ->
        val icy = streamTitle != null && exchange.requestHeaders.getFirst("Icy-MetaData") == "1"
        if (icy) exchange.responseHeaders.add("icy-metaint", "16")
        // Length 0 sends the body chunked, as its length is not known ahead.
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        // Exactly icy-metaint (16) audio bytes must come before the metadata block.
        out.write(ByteArray(16))
        if (icy) {
            val meta = "StreamTitle='$streamTitle';".toByteArray()
            // The length byte counts 16-byte blocks: "StreamTitle='Hi';" is 17 bytes, so 2 blocks,
            // zero-padded to 32.
            val blocks = (meta.size + 15) / 16
            out.write(blocks)
            out.write(meta.copyOf(blocks * 16))
        }
        // About two seconds of data, 20 KiB in all.
        repeat(20) { out.write(ByteArray(1024)); out.flush(); Thread.sleep(100) }
    }

    override fun close() = server.stop(0)
}

/** What Glide was last asked to load into this view. */
fun glideModel(view: View): Any? {
    // Glide keeps its request in the view's tag; a view Glide never loaded has none, and this
    // throws.
    val request = view.tag
    return request.javaClass.getDeclaredField("model").apply { isAccessible = true }.get(request)
}
