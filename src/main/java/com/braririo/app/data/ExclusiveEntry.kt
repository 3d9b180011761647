/*
 * Holds a required title; link, subtitle, image and tag default to empty strings, not null.
 */
package com.braririo.app.data

data class ExclusiveEntry(
    val title: String,
    val href: String = "",
    val subtitle: String = "",
    val imageUrl: String = "",
    val tag: String = ""
)
