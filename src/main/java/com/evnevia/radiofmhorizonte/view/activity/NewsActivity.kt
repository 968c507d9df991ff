/*
 * Hosts a FragmentWeb for the page at the launching intent's "url" extra; without that extra the
 * !! throws.
 */
package com.evnevia.radiofmhorizonte.view.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.evnevia.radiofmhorizonte.R
import com.evnevia.radiofmhorizonte.fragments.FragmentWeb

/**
 * Shows the news article at the "url" extra.
 */
class NewsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second one.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction()
                .replace(R.id.newsContainer, FragmentWeb.newInstance(intent.getStringExtra("url")!!))
                .commit()
    }
}
