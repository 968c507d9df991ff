/*
 * Turns the "StopRadioStreaming" broadcast into an ACTION_STOP start of StreamingService, and
 * ignores any other action.
 */
package com.evnevia.radiofmhorizonte.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat

/**
 * The notification's stop action: asks StreamingService to stop as MainActivity.pauseRadio does.
 */
class BroadcastStopRadio : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "StopRadioStreaming") {
            val stop = Intent(context, StreamingService::class.java)
            stop.action = StreamingService.ACTION_STOP
            // The stop request is sent as a foreground start because Android O and later restrict
            // starting services from the background.
            ContextCompat.startForegroundService(context, stop)
        }
    }
}
