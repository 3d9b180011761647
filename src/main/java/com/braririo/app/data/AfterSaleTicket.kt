/*
 * Immutable data class whose equality, hashing and copy cover all five ticket properties.
 */
package com.braririo.app.data

data class AfterSaleTicket(
    val ticketNo: String,
    val orderNo: String,
    val goodsNo: String,
    val status: String,
    val createdAt: Long
)
