/*
 * Offers the user a store link handed over by the launching activity, opening it with a view
 * intent or going on to MainActivity instead. Both public methods take a View, the shape of a
 * click handler, and each finishes this screen once it navigates.
 */
package com.evnevia.radiofmhorizonte

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast

class UpdateDetected : AppCompatActivity() {

    private lateinit var link: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_detected)

        // The "playstore" extra must be present, because a missing extra fails here with a
        // null-pointer exception.
        link = intent.getStringExtra("playstore")!!
    }

    fun showPlaystore(view: View) {
        val apps = Uri.parse(link)
        val goToMarket = Intent(Intent.ACTION_VIEW, apps)
        // If no installed app can open the link, startActivity throws, so finish is skipped and
        // the screen stays open with a message.
        try {
            startActivity(goToMarket)
            finish()
        }catch (e: Exception){
            Toast.makeText(this, "Algo no fue bien, intente de nuevo más tarde", Toast.LENGTH_LONG)
                .show()
        }
    }

    fun dismissUpdate(view: View) {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
