// Stand-in for ExoPlayer 2.8's HTTP data source (com.google.android.exoplayer2:exoplayer-core): a GET with the
// user agent; an answer other than 2xx fails as ExoPlayer's InvalidResponseCodeException does.
package com.google.android.exoplayer2.upstream

import android.net.Uri
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class DefaultHttpDataSourceFactory(private val userAgent: String) {

    fun open(uri: Uri): HttpURLConnection {
        val conn = URL(uri.toString()).openConnection() as HttpURLConnection
        conn.setRequestProperty("User-Agent", userAgent)
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        if (conn.responseCode !in 200..299) {
            conn.disconnect()
            throw IOException("Response code: ${conn.responseCode}")
        }
        return conn
    }
}
