// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), whose support-library era
// client Maven Central does not serve and whose push service is Google's. A push message arrives as the
// service's start intent, its extras being the message's data.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

class FirebaseMessaging private constructor() {

    val topics = mutableSetOf<String>()

    fun subscribeToTopic(topic: String) {
        // Only records the topic; no server hears of it.
        topics.add(topic)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.extras?.let { onMessageReceived(RemoteMessage(it)) }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(extras: Bundle) {
    val data: Map<String, String> = extras.keySet().associateWith { extras.getString(it) ?: "" }
}
