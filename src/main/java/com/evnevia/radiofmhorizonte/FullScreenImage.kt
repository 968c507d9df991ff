/*
 * Opens a pushed image full screen. Glide loads the launching intent's "urlhq" extra into the
 * image view, and the "title" extra fills the caption.
 */
package com.evnevia.radiofmhorizonte

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_full_screen_image.*

/**
 * Shows a pushed image ("urlhq") with its title.
 */
class FullScreenImage : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen_image)
        Glide.with(this).load(intent.getStringExtra("urlhq")).into(fullImage)
        fullTitle.text = intent.getStringExtra("title")
    }
}
