/*
 * Holds logo, splash, store, stream, RSS and video urls, a description, a metadata flag and social
 * links; because every field has a default, a no-argument constructor also exists.
 */
package com.evnevia.radiofmhorizonte.model

data class Preferences(
        var logoUrl: String = "",
        var splashUrl: String = "",
        var playStoreUrl: String? = null,
        var radioDesc: String? = null,
        var radioUrl: String? = null,
        var showMetadata: Boolean? = false,
        var socialLinks: List<SocialLink> = emptyList(),
        var rssUrl: String = "",
        var videoInHomeUrl: String = ""
)
