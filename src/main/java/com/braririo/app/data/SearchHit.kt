package com.braririo.app.data

/** One search result. */
data class SearchHit(
    val title: String,
    val iconHex: String,     // base color
    val letter: String,
    val iconRes: Int = 0,    // 0 => no picture
    val iconUrl: String = "", // remote cover; empty when none
    val gameId: String? = null,
    val goodsNo: String? = null,
    val catalogue: String? = null,
)
