package com.braririo.app.data

/**
 * 거래소 게임 항목.
 */
data class GameItem(
    val id: String,          // 게임 id
    val name: String,        // 게임명
    val letter: String,
    val iconHex: String,
    val iconRes: Int = 0,
    val iconUrl: String = "",      // 게임 로고 URL
    val pk: Int = 0,               // 게임 PK (기본 0)
)
