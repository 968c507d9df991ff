/*
 * Lists RSS articles as rows with an image, title, author and description, and reports a tap on a
 * row through OnRssListener, which RssAdapter also uses. Setting articles swaps the list and
 * redraws all rows. Each bind fills one holder's views from one article and resets its click
 * handler.
 */
package com.evnevia.radiofmhorizonte.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.prof.rssparser.Article
import com.evnevia.radiofmhorizonte.R

class RssAdapter2 (val onRssListener: OnRssListener): RecyclerView.Adapter<RssAdapter2.ViewHolder>() {

    var articles: List<Article> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RssAdapter2.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_rss2, parent, false))
    }

    override fun getItemCount(): Int = articles.size

    override fun onBindViewHolder(holder: RssAdapter2.ViewHolder, pos: Int) {
        holder.bind(articles[pos])
    }

    /**
     * Implemented by whoever builds the adapter, it receives the article behind the tapped row.
     */
    interface OnRssListener {
        fun onRssClick(article: Article)
    }

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {

        private val image: ImageView = view.findViewById(R.id.image)
        private val title: TextView = view.findViewById(R.id.title)
        private val author: TextView = view.findViewById(R.id.author)
        private val description: TextView = view.findViewById(R.id.description)

        fun bind(article: Article){
            // With an image URL, the picture loads with a cross-fade and falls back to the
            // launcher icon on error. Without one, the launcher icon is loaded explicitly, so a
            // recycled row never keeps the previous picture.
            if (article.image != null) {
                Glide.with(image.context).load(article.image)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(RequestOptions().error(R.mipmap.ic_launcher))
                    .into(image)
            }else {
                Glide.with(image.context).load(R.mipmap.ic_launcher)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(image)
            }

            // Null fields become empty strings, so text from a row's earlier article is always
            // overwritten.
            author.text = article.author ?: ""
            title.text = article.title ?: ""
            description.text = article.description ?: ""

            // itemView is the row's root, so a tap anywhere on the row reports the article bound
            // last.
            itemView.setOnClickListener {
                onRssListener.onRssClick(article)
            }
        }

    }

}
