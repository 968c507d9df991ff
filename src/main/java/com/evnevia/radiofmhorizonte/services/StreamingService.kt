/*
 * Plays a radio stream in a foreground Android service with ExoPlayer and reports its status to
 * the app through local broadcasts. A start intent replaces any running player, creates a
 * MetadataService for the same URL, starts it only when asked to, and posts an ongoing
 * notification. Any other intent broadcasts a finish result and stops the service. Player
 * readiness and errors go out as "ExoPlayerResult" broadcasts with a "result" extra. Metadata
 * callbacks are both broadcast on METADATA_FILTER and written into the notification title.
 * onDestroy is the shared teardown, so every stop path releases the player and the poller.
 */
package com.evnevia.radiofmhorizonte.services

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.evnevia.radiofmhorizonte.MainActivity
import com.evnevia.radiofmhorizonte.R
import com.evnevia.radiofmhorizonte.const_.Const

class StreamingService : Service(), MetadataService.OnMetadataListener {

    /**
     * Created on every start, even when showMetadata is false, but started only when it is true.
     * Safe calls keep stop() harmless before the first start.
     */
    private var metadataService: MetadataService? = null
    private var showMetadata: Boolean = false
    private var exoPlayer: ExoPlayer? = null

    /**
     * The RESULT_ values are sent under the "result" extra of "ExoPlayerResult" broadcasts. Only
     * ACTION_START is compared against incoming intents.
     */
    companion object {
        const val METADATA_FILTER = "stream-metadata"
        const val RESULT_PLAYING = "resultPlaying"
        const val RESULT_ERROR = "resultError"
        const val RESULT_FINISH = "resultFinish"
        const val ACTION_STOP = "actionStop"
        const val ACTION_START = "actionStart"
    }

    /**
     * One listener instance is attached to each player that play() creates, so its callbacks
     * always refer to the current service.
     */
    private val listener: Player.DefaultEventListener = object : Player.DefaultEventListener() {
        override fun onPlayerError(error: ExoPlaybackException?) {
            super.onPlayerError(error)
            metadataService?.stop()
            val intent = Intent("ExoPlayerResult")
            intent.putExtra("result", RESULT_ERROR)
            LocalBroadcastManager.getInstance(this@StreamingService).sendBroadcast(intent)
            // Stopping the service runs its teardown in onDestroy: metadata polling stops, the
            // player is released and the foreground notification is removed.
            stopSelf()
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            super.onPlayerStateChanged(playWhenReady, playbackState)
            // Fires on every transition into READY while playWhenReady is set. Rebuffering and
            // then returning to READY sends RESULT_PLAYING again.
            if (playWhenReady && playbackState == ExoPlayer.STATE_READY) {
                val intent = Intent("ExoPlayerResult")
                intent.putExtra("result", RESULT_PLAYING)
                LocalBroadcastManager.getInstance(this@StreamingService).sendBroadcast(intent)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent changes nothing here. The restart behaviour comes from the value returned
        // by super.onStartCommand.
        if (intent != null) {
            // Any action other than ACTION_START, including a missing action, is handled as a stop
            // request.
            if (intent.action == ACTION_START) {
                val url = intent.getStringExtra("url")
                showMetadata = intent.getBooleanExtra("showMetadata", false)
                // A start while playing replaces the running player and metadata poller.
                metadataService?.stop()
                destroyPlayer()
                play(url)
                metadataService = MetadataService(url, this)
                if (showMetadata)
                    metadataService!!.start()
                // NOTIFICATION_ID is shared with every notify call in this class, so metadata
                // updates replace this foreground notification instead of adding new ones.
                startForeground(Const.NOTIFICATION_ID, buildNot())
            } else {
                val intentToStop = Intent("ExoPlayerResult")
                intentToStop.putExtra("result", RESULT_FINISH)
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentToStop)
                stopSelf()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun buildMediaSource(uri: Uri): MediaSource {
        // The HTTP user agent is built from the app name resource.
        val dataSourceFactory = DefaultHttpDataSourceFactory(Util.getUserAgent(this, getString(R.string.app_name)))
        // ExtractorMediaSource reads the URL as a single progressive stream.
        return ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
    }

    private fun play(url: String) {
        exoPlayer = ExoPlayerFactory.newSimpleInstance(this, DefaultRenderersFactory(this), DefaultTrackSelector(), DefaultLoadControl())
        exoPlayer!!.addListener(listener)
        // Set before prepare so playback begins as soon as the stream buffers, which is what
        // triggers the RESULT_PLAYING broadcast.
        exoPlayer!!.playWhenReady = true
        val source = buildMediaSource(Uri.parse(url))
        // Passing true resets the playback position, and passing false keeps the player state when
        // preparing the new source.
        exoPlayer!!.prepare(source, true, false)
    }

    /**
     * Builds the notification, posts it under NOTIFICATION_ID and also returns it. For example,
     * artist "" with title "Song" gives "Song", artist "A" with title "B" gives "A - B", and a
     * null in either gives "Streaming...".
     */
    private fun buildNot(artist: String? = null, title: String? = null): Notification {
        var metadata = "Streaming..."
        if (artist != null && title != null) {
            metadata = if (artist.isEmpty()) title else "$artist - $title"
        }

        val notificationIntent = Intent(this, MainActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        notificationIntent.action = Intent.ACTION_MAIN
        // Tapping the notification brings MainActivity forward as a launcher-style main intent.
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)

        // The Stop action is delivered as a "StopRadioStreaming" broadcast to BroadcastStopRadio,
        // not directly to this service.
        val stopIntent = Intent(this, BroadcastStopRadio::class.java)
        stopIntent.action = "StopRadioStreaming"
        val stopRadioPendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, 0)

        val builder = NotificationCompat.Builder(this, MainActivity.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_surround_sound_black_24dp)
                .setContentTitle(metadata)
                .setContentText("Toca para ir a ${getString(R.string.app_name)}")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setColorized(true)
                .setAutoCancel(false)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setContentIntent(pendingIntent)
                .addAction(R.drawable.ic_stop_black_24dp, getString(R.string.action_stop_streaming), stopRadioPendingIntent)
                .setOngoing(true)
        builder.build().let {
            with(NotificationManagerCompat.from(this)) {
                notify(Const.NOTIFICATION_ID, it)
            }
            return it
        }
    }

    override fun onDestroy() {
        metadataService?.stop()
        destroyPlayer()
        // Passing true also removes the foreground notification.
        stopForeground(true)
        super.onDestroy()
    }

    private fun destroyPlayer() {
        // Playback is paused, stopped and released before the reference is cleared. Because the
        // reference ends up null, later safe calls do nothing and a second teardown is harmless.
        exoPlayer?.playWhenReady = false
        exoPlayer?.stop()
        exoPlayer?.release()
        exoPlayer = null
    }

    /**
     * Callback from MetadataService. A null artist or title falls back to the generic
     * "Streaming..." text in both the broadcast and the notification.
     */
    override fun onMetadataRetrieved(artist: String?, title: String?) {
        val notification: Notification
        if (artist != null && title != null) {
            // Without an artist, only the title is shown
            sendMetadata(if (artist.isEmpty()) title else "$artist - $title", artist, title)
            notification = buildNot(artist, title)
        } else {
            sendMetadata("Streaming...", null, null)
            notification = buildNot()
        }
        with(NotificationManagerCompat.from(this)) {
            notify(Const.NOTIFICATION_ID, notification)
        }
    }

    /**
     * Sends the combined display text together with the raw artist and title, which may be null,
     * so receivers can show either form.
     */
    private fun sendMetadata(metadata: String, artist: String?, title: String?) {
        val localIntent = Intent(METADATA_FILTER)
        localIntent.putExtra("metadataTitle", metadata)
        localIntent.putExtra("onlyArtist", artist)
        localIntent.putExtra("onlyTitle", title)
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent)
    }

}
