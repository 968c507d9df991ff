/*
 * Runs a single launch through Host with the intent the launcher sends. It then reports, in order,
 * the top activity's visible texts, its drawer entries when it is MainActivity, a dialog that is
 * still showing and every toast the run produced.
 */
package com.evnevia.radiofmhorizonte

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evnevia.radiofmhorizonte.model.SocialLink
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The start, not a test: launches the app as Android's launcher does, with the stand-ins seeded from
 * stubs/seed.json, follows the activities it opens and prints what the screen then shows.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val host = Host()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(host.app, SplashActivity::class.java.name)
        host.launch(SplashActivity::class.java, launcher)
        println("== ${host.top.javaClass.simpleName}")
        // Gives the splash up to ten seconds to be replaced, then five more before the screen is
        // read.
        host.run(10000) { host.top !is SplashActivity }
        host.run(5000)
        val screen = host.top
        println("== ${screen.javaClass.simpleName}")
        texts(screen.window.decorView).forEach { println("  $it") }
        if (screen is MainActivity) {
            println("== drawer")
            val menu = screen.listMenu.adapter
            for (i in 0 until menu.count) {
                val link = menu.getItem(i) as SocialLink
                // An entry with name 0 is the logo, whose value is an image URL rather than a
                // string resource.
                println("  " + if (link.name == 0) "[logo ${link.value}]" else screen.getString(link.name))
            }
        }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("== dialog")
            texts(dialog.window!!.decorView).forEach { println("  $it") }
        }
        println("== toasts")
        host.toasts.forEach { println("  $it") }
    }

    private fun texts(view: View): List<String> = when {
        // A hidden view drops its whole subtree; visible texts come out depth-first in child
        // order, with blank ones left out.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
