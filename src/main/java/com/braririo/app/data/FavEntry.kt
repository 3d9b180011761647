/*
 * Records a goods number with a millisecond time; the stale flag defaults to false.
 */
package com.braririo.app.data

data class FavEntry(val goodsNo: String, val atMillis: Long, val stale: Boolean = false)
