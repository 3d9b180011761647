package com.braririo.app.data

/** 「金刚区」入口一格。 */
data class KingKongEntry(
    val title: String,
    val href: String,
    val iconUrl: String = "",
)
