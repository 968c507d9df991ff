/*
 * Holds icon and name as Ints, plus an optional value and an isNumber flag.
 */
package com.evnevia.radiofmhorizonte.model

data class SocialLink(
        val icon: Int,
        val name: Int,
        val value: String? = null,
        val isNumber: Boolean = false
)
