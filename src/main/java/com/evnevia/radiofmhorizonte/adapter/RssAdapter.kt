/*
 * Feeds RSS articles into an image slider, and each page shows only the article title. A tap on a
 * page goes to a listener of the type declared in RssAdapter2, so one handler can serve both
 * adapters.
 */
package com.evnevia.radiofmhorizonte.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.prof.rssparser.Article
import com.evnevia.radiofmhorizonte.R
import com.smarteist.autoimageslider.SliderViewAdapter

class RssAdapter (
    val onRssListener: RssAdapter2.OnRssListener
): SliderViewAdapter<RssAdapter.ViewHolder>() {

    var articles: List<Article> = listOf()
        set(value) {
            field = value
            // Any assignment rebuilds every page.
            notifyDataSetChanged()
        }

    override fun getCount(): Int = articles.size

    override fun onCreateViewHolder(parent: ViewGroup): RssAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_rss, parent, false))
    }

    override fun onBindViewHolder(viewHolder: RssAdapter.ViewHolder, pos: Int) {
        viewHolder.bind(articles[pos])
    }

    /**
     * The holder is inner so that bind can reach onRssListener.
     */
    inner class ViewHolder(private val view: View): SliderViewAdapter.ViewHolder(view) {

        private val description: TextView = view.findViewById(R.id.description)

        fun bind(article: Article){
            // A null title is shown as empty text, so a reused page never keeps the previous
            // title.
            description.text = article.title ?: ""

            // The listener is set again on each bind, so a recycled page reports its current
            // article.
            view.setOnClickListener {
                onRssListener.onRssClick(article)
            }
        }

    }
}
