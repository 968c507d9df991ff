/*
 * Holds one MediaRecorder at a time. prepare releases any previous recorder, picks a fresh
 * timestamped 3GP file and sets up AMR-NB capture from the microphone. startRecording and
 * stopRecording come after it, and release frees the recorder.
 */
package com.evnevia.radiofmhorizonte.services

import android.app.Activity
import android.media.MediaRecorder
import android.net.Uri
import java.io.File

/**
 * Records the listener's voice into a new file in the app's cache folder for the message form.
 */
class RecordManager(private val activity: Activity) {

    var lastFileName: String? = null
    /**
     * This is lateinit, so reading it before the first prepare throws.
     */
    lateinit var lastFileUri: Uri
    var hasMedia = false
    private var recorder: MediaRecorder? = null
    private var recording = false

    fun prepare() {
        release()
        val file = File(activity.cacheDir, "record_${System.currentTimeMillis()}.3gp")
        lastFileName = file.name
        lastFileUri = Uri.fromFile(file)
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            setOutputFile(file.path)
        }
    }

    /** False when the recorder can't start, as without the microphone permission. */
    fun startRecording(): Boolean {
        // prepare() must run first; otherwise recorder is null, the !! throws, and the catch turns
        // that into false.
        return try {
            recorder!!.prepare()
            recorder!!.start()
            recording = true
            true
        } catch (e: Exception) {
            false
        }
    }

    fun stopRecording() {
        if (!recording) return
        recording = false
        // stop() throws a RuntimeException when no audio was captured yet. It is swallowed so
        // callers need not handle it.
        try {
            recorder?.stop()
        } catch (e: RuntimeException) {
        }
    }

    fun release() {
        recorder?.release()
        recorder = null
    }
}
