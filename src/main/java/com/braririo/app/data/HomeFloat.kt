/*
 * Holds a floating card's title, accent hex string and a game id, all required.
 */
package com.braririo.app.data

data class HomeFloat(
    val title: String,
    val accentHex: String,
    val gameId: String,
)
