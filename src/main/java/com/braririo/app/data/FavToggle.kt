package com.braririo.app.data

/**
 * 찜 토글 결과.
 */
data class FavToggle(val ok: Boolean, val on: Boolean = false,
                     val goodsNo: String = "", val token: String = "", val error: String = "")
