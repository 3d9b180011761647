/*
 * Groups one search's results: a list of hits and a list of goods.
 */
package com.braririo.app.data

data class SearchPayload(
    val hits: List<SearchHit>,
    val goods: List<Goods>,
)
