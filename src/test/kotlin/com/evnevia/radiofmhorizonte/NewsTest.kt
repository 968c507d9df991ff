/*
 * The slider tests serve a hand-built RSS feed from the local server and point rss_url at it. They
 * launch MainActivity and wait with host.run for the slider's adapter. RssAdapter2 is checked on
 * its own, bound to a throwaway parent with a listener that records the tapped article.
 */
package com.evnevia.radiofmhorizonte

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.webkit.WebView
import com.evnevia.radiofmhorizonte.adapter.RssAdapter
import com.evnevia.radiofmhorizonte.adapter.RssAdapter2
import com.evnevia.radiofmhorizonte.view.activity.NewsActivity
import com.prof.rssparser.Article
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The news slider from the RSS feed, the article page, and the list form of the feed. */
@RunWith(RobolectricTestRunner::class)
class NewsTest {
    private val server = LocalServer()
    private val host = Host()

    @After
    fun close() = server.close()

    private fun news(): MainActivity {
        // Only rss_url changes. Unless a test serves "/rss.xml", the feed request fails, which the
        // unreadable-feed test relies on.
        seed(settings(server.url, "others" to mapOf("rss_url" to "${server.url}/rss.xml")))
        return host.launch(MainActivity::class.java)
    }

    private fun page(main: MainActivity, title: String): View {
        // The slider's pages are the TextViews the pager has created so far, each showing an
        // article title, so a page is found by its text.
        val pages = (0 until main.listRss.childCount).map { main.listRss.getChildAt(it) as TextView }
        return pages.single { it.text == title }
    }

    @Test
    fun theSliderShowsTheFirstFiveArticlesAndATapOpensOne() {
        // There are six items, of which five should appear. Item 2 gets no link, to check the
        // unavailable-article toast.
        val items = (1..6).joinToString("") { n ->
            val link = if (n == 2) "" else "<link>${server.url}/noticia$n</link>"
            "<item><title>Noticia $n</title>$link<description>Texto $n</description></item>"
        }
        server.text("/rss.xml", """<?xml version="1.0"?><rss version="2.0"><channel><title>Noticias</title>$items</channel></rss>""")
        val main = news()
        assertTrue(host.run { main.listRss.adapter != null })
        val articles = (main.listRss.adapter as RssAdapter).articles
        assertEquals((1..5).map { "Noticia $it" }, articles.map { it.title })

        // Just over four seconds of looper time should move the slider one step, from page 0 to
        // page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100))
        assertEquals(1, main.listRss.currentItem)
        // With page 1 current, the pager keeps its neighbours as children, so the pages for both
        // Noticia 1 and Noticia 2 can be found.
        page(main, "Noticia 1").performClick()
        host.run(0)
        val web = (host.top as NewsActivity).findViewById<WebView>(R.id.webView)
        assertEquals("${server.url}/noticia1", shadowOf(web).lastLoadedUrl)

        // The article with no link shows a toast and opens nothing, so the top activity is still
        // the earlier NewsActivity.
        page(main, "Noticia 2").performClick()
        assertEquals(main.getString(R.string.msg_unavailable_rss), ShadowToast.getTextOfLatestToast())
        assertTrue(host.top is NewsActivity)
    }

    @Test
    fun aFeedThatCantBeReadHidesTheSlider() {
        val main = news()
        // A feed that fails hides the slider instead of showing it empty.
        assertTrue(host.run { main.listRss.visibility == View.GONE })
    }

    @Test
    fun theListFormBindsAnArticleAndReportsATap() {
        var tapped: Article? = null
        val adapter = RssAdapter2(object : RssAdapter2.OnRssListener {
            override fun onRssClick(article: Article) { tapped = article }
        })
        val article = Article().apply { title = "Titulo"; author = "Autora"; description = "Resumen" }
        adapter.articles = listOf(article)
        val holder = adapter.onCreateViewHolder(FrameLayout(host.app), 0)
        adapter.onBindViewHolder(holder, 0)
        val texts = listOf(R.id.title, R.id.author, R.id.description).map { holder.itemView.findViewById<TextView>(it).text }
        assertEquals(listOf("Titulo", "Autora", "Resumen"), texts)
        // A row tap hands the listener the very article bound to that row.
        holder.itemView.performClick()
        assertSame(article, tapped)
    }
}
