package com.braririo.app.data

/** 랭킹 한 줄. */
data class DealRank(val rank: Int, val game: GameItem, val count: Int)
