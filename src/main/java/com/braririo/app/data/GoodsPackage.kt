/*
 * Describes one package. soldOut is true when stock is zero or negative.
 */
package com.braririo.app.data

data class GoodsPackage(
    val id: Int,
    val title: String,
    val haoJia: String,
    val stock: Int,
    val group: String = "",
) {
    val soldOut: Boolean get() = stock <= 0
}
