// Stand-in for RSS-Parser (com.prof.rssparser), which Maven Central does not serve. The feed is fetched here
// and parsed by Rome (com.rometools:rome).
package com.prof.rssparser

import com.rometools.rome.io.SyndFeedInput
import com.rometools.rome.io.XmlReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * This stub's Article lacks the library's pubDate, content and categories fields.
 */
class Article {
    var title: String? = null
    var link: String? = null
    var image: String? = null
    var author: String? = null
    var description: String? = null
}

class Parser {

    suspend fun getArticles(url: String): MutableList<Article> = withContext(Dispatchers.IO) {
        val feed = SyndFeedInput().build(XmlReader(URL(url)))
        feed.entries.map { entry ->
            Article().apply {
                title = entry.title
                link = entry.link
                author = entry.author
                description = entry.description?.value
                image = entry.enclosures.firstOrNull { it.type?.startsWith("image/") == true }?.url
                    ?: entry.foreignMarkup.firstOrNull { it.name == "content" && it.namespacePrefix == "media" }
                        ?.getAttributeValue("url")
            }
        }.toMutableList()
    }
}
