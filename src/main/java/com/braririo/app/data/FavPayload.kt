/*
 * Bundles a token with favourite entries and goods; every field defaults to empty.
 */
package com.braririo.app.data

data class FavPayload(
    val token: String = "",
    val entries: List<FavEntry> = emptyList(),
    val goods: List<Goods> = emptyList()
)
