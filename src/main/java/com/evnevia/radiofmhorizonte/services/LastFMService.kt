package com.evnevia.radiofmhorizonte.services

import android.net.Uri
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.URL

/**
 * Looks up a track's album cover with Last.fm's track.getInfo. The API root is the system property
 * "lastfm.api.root", Last.fm's own by default.
 */
class LastFMService(private val apiKey: String, private val listener: OnLastFMInterface) {

    interface OnLastFMInterface {
        fun onLastFMImageReturned(urlImage: String)
        fun onLastFMImageError()
    }

    /**
     * The request runs on a new thread. The listener hears exactly once, on the main thread:
     * either the cover URL or an error.
     */
    fun getImageByArtist(artist: String, track: String) {
        Thread {
            val image = try {
                // appendQueryParameter encodes artist and track, so spaces and "&" in either can't
                // break the query.
                val url = Uri.parse(System.getProperty("lastfm.api.root", "https://ws.audioscrobbler.com/2.0/"))
                    .buildUpon()
                    .appendQueryParameter("method", "track.getInfo")
                    .appendQueryParameter("api_key", apiKey)
                    .appendQueryParameter("artist", artist)
                    .appendQueryParameter("track", track)
                    .appendQueryParameter("format", "json")
                    .build().toString()
                val images = JSONObject(URL(url).readText()).getJSONObject("track")
                    .getJSONObject("album").getJSONArray("image")
                // Last.fm lists the sizes from small to large: the last non-empty one is the largest.
                (images.length() - 1 downTo 0).map { images.getJSONObject(it).optString("#text") }
                    .firstOrNull { it.isNotEmpty() }
            } catch (e: Exception) {
                // Any failure ends as onLastFMImageError. This covers the network, bad JSON, and
                // an answer without "track", "album" or "image", as Last.fm's error replies are.
                null
            }
            Handler(Looper.getMainLooper()).post {
                if (image != null) listener.onLastFMImageReturned(image) else listener.onLastFMImageError()
            }
        }.start()
    }
}
