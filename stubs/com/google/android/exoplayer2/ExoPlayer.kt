// Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2:exoplayer-core), whose 2.8-era API Maven Central
// does not serve. Sound output is a device: this player opens the stream and reports its state, but decodes
// and plays nothing.
package com.google.android.exoplayer2

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import java.io.IOException
import java.net.HttpURLConnection

interface Player {
    abstract class DefaultEventListener {
        open fun onPlayerError(error: ExoPlaybackException?) {}
        open fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
    }
}

interface ExoPlayer : Player {
    var playWhenReady: Boolean
    fun addListener(listener: Player.DefaultEventListener)
    fun prepare(mediaSource: MediaSource, resetPosition: Boolean, resetState: Boolean)
    fun stop()
    fun release()

    companion object {
        const val STATE_READY = 3
    }
}

class ExoPlaybackException(cause: IOException) : Exception(cause)

class DefaultRenderersFactory(context: Context)

class DefaultLoadControl

object ExoPlayerFactory {
    /**
     * All four arguments are ignored in this stub, unlike ExoPlayer, which builds its renderers,
     * track selection and buffering from them.
     */
    @JvmStatic
    fun newSimpleInstance(
        context: Context, renderersFactory: DefaultRenderersFactory,
        trackSelector: DefaultTrackSelector, loadControl: DefaultLoadControl
    ): ExoPlayer = SimpleExoPlayer()
}

/** Reads the stream on a background thread; listeners hear of it on the main looper. */
private class SimpleExoPlayer : ExoPlayer {
    private val listeners = mutableListOf<Player.DefaultEventListener>()
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var connection: HttpURLConnection? = null
    @Volatile private var stopped = false
    override var playWhenReady = false

    override fun addListener(listener: Player.DefaultEventListener) {
        listeners.add(listener)
    }

    /**
     * This stub reports only STATE_READY, once, at the first bytes read; ExoPlayer also reports
     * buffering, ended and idle states.
     */
    override fun prepare(mediaSource: MediaSource, resetPosition: Boolean, resetState: Boolean) {
        stopped = false
        Thread {
            try {
                val conn = mediaSource.open()
                connection = conn
                try {
                    val input = conn.inputStream
                    val buffer = ByteArray(8192)
                    var ready = false
                    while (!stopped && input.read(buffer) > 0) {
                        if (!ready) {
                            ready = true
                            dispatch { it.onPlayerStateChanged(playWhenReady, ExoPlayer.STATE_READY) }
                        }
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (e: IOException) {
                dispatch { it.onPlayerError(ExoPlaybackException(e)) }
            }
        }.start()
    }

    private fun dispatch(event: (Player.DefaultEventListener) -> Unit) {
        main.post { if (!stopped) listeners.toList().forEach(event) }
    }

    override fun stop() {
        stopped = true
        connection?.disconnect()
    }

    override fun release() {
        stop()
        listeners.clear()
    }
}
