/*
 * Groups constant notification ids, a Firebase channel name and a channel id kept as a string.
 */
package com.evnevia.radiofmhorizonte.const_

object Const {
    const val NOTIFICATION_ID=161
    const val FIREBASE_NOTIFICATION_ID=400
    const val FIREBASE_N_CHANNEL_NAME="FirebasePushNotification"
    const val FIREBASE_N_CHANNEL_ID="33231"
}
