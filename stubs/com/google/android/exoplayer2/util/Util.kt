// Stand-in for ExoPlayer 2.8's Util (com.google.android.exoplayer2:exoplayer-core): the user agent string.
package com.google.android.exoplayer2.util

import android.content.Context
import android.os.Build

object Util {
    @JvmStatic
    fun getUserAgent(context: Context, applicationName: String): String {
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        return "$applicationName/$version (Linux;Android ${Build.VERSION.RELEASE}) ExoPlayerLib/2.8.4"
    }
}
