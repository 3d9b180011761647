/*
 * Pairs a video title with its cover value, held as a string.
 */
package com.braririo.app.data

data class BrandVideo(
    val title: String,
    val coverHex: String,
)
