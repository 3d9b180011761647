/*
 * Holds an order response: a token, buyer orders and related goods.
 */
package com.braririo.app.data

data class OrderPayload(
    val token: String = "",
    val orders: List<BuyerOrder> = emptyList(),
    val goods: List<Goods> = emptyList(),
)
