/*
 * Holds one banner: image URL, link target and optional alt text.
 */
package com.braririo.app.data

data class Banner(
    val imageUrl: String,
    val href: String,
    val alt: String = "",
)
