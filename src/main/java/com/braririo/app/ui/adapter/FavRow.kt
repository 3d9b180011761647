package com.braririo.app.ui.adapter

import com.braririo.app.data.FavEntry
import com.braririo.app.data.Goods

/**
 * 收藏列表行。
 * goods == null 时仍保留该行：stale 为 true 显示“已失效”，否则显示“未加载”。
 */
data class FavRow(
    val entry: FavEntry,
    val goods: Goods?,
    val stale: Boolean = entry.stale,
)
