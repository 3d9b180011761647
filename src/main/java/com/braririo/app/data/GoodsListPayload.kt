/*
 * Carries a goods list with an optional list of region names.
 */
package com.braririo.app.data

data class GoodsListPayload(
    val goods: List<Goods>,
    val regions: List<String>? = null,
)
