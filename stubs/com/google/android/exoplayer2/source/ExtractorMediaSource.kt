// Stand-in for ExoPlayer 2.8's media sources (com.google.android.exoplayer2:exoplayer-core): a source is the
// media's URI opened through its data source factory.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import java.net.HttpURLConnection

interface MediaSource {
    fun open(): HttpURLConnection
}

class ExtractorMediaSource private constructor(
    private val uri: Uri,
    private val dataSourceFactory: DefaultHttpDataSourceFactory
) : MediaSource {

    override fun open() = dataSourceFactory.open(uri)

    class Factory(private val dataSourceFactory: DefaultHttpDataSourceFactory) {
        fun createMediaSource(uri: Uri): MediaSource = ExtractorMediaSource(uri, dataSourceFactory)
    }
}
