/*
 * Turns each push message into a notification under one fixed ID, so a newer message replaces the
 * one still shown. When the data carries "urlhq", the tap intent gets that URL and the title, and
 * a flag in private preferences is raised; canShowImage reads that flag and unableShowImage clears
 * it.
 */
package com.evnevia.radiofmhorizonte.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import com.evnevia.radiofmhorizonte.MainActivity
import com.evnevia.radiofmhorizonte.R
import com.evnevia.radiofmhorizonte.const_.Const
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Shows each push message as a notification. One carrying an image ("urlhq", "title") opens it in
 * MainActivity, which may show one image per message.
 */
class Messaging : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val title = message.data["title"]
        val intent = Intent(this, MainActivity::class.java)
        // Without "urlhq" the intent stays bare and the flag is left as it was, so a flag raised
        // by an earlier image message stays set.
        message.data["urlhq"]?.let {
            intent.putExtra("urlhq", it)
            intent.putExtra("title", title)
            prefs(this).edit().putBoolean(SHOW_IMAGE, true).apply()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(Const.FIREBASE_N_CHANNEL_ID, Const.FIREBASE_N_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every message reuse one PendingIntent and
        // overwrite its extras, so a tap carries only the latest message's extras.
        val notification = NotificationCompat.Builder(this, Const.FIREBASE_N_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message.data["body"])
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
        NotificationManagerCompat.from(this).notify(Const.FIREBASE_NOTIFICATION_ID, notification)
    }

    companion object {
        private const val SHOW_IMAGE = "showImage"

        private fun prefs(context: Context) = context.getSharedPreferences("messaging", Context.MODE_PRIVATE)

        fun canShowImage(context: Context) = prefs(context).getBoolean(SHOW_IMAGE, false)

        /**
         * After this, canShowImage returns false until the next message with an image arrives.
         */
        fun unableShowImage(context: Context) {
            prefs(context).edit().putBoolean(SHOW_IMAGE, false).apply()
        }
    }
}
