/*
 * One buyer order: order number, goods number, status string and Long creation time.
 */
package com.braririo.app.data

data class BuyerOrder(
    val orderNo: String,
    val goodsNo: String,
    val status: String,
    val createdAt: Long,
)
