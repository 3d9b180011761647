package com.braririo.app.data

import android.content.Context

/**
 * Local list of after-sale tickets (售后), at most one per order number,
 * stored as a single delimited string in shared preferences.
 */
class AfterSaleStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun list(): List<AfterSaleTicket> = parse(prefs.getString(KEY, "").orEmpty())

    /** Returns the existing ticket for [order], or records a new one with the given [status]. */
    fun add(order: BuyerOrder, status: String = STATUS_ING): AfterSaleTicket {
        // One ticket per order: an existing ticket is returned unchanged, and the given status is
        // ignored.
        list().firstOrNull { it.orderNo == order.orderNo }?.let { return it }
        val ticket = AfterSaleTicket(
            ticketNo = "AS" + System.currentTimeMillis(),
            orderNo = order.orderNo,
            goodsNo = order.goodsNo,
            status = status,
            createdAt = System.currentTimeMillis(),
        )
        // The newest ticket is stored first.
        save(listOf(ticket) + list())
        return ticket
    }

    private fun save(items: List<AfterSaleTicket>) {
        prefs.edit()
            .putString(KEY, items.joinToString(SEP) {
                listOf(it.ticketNo, it.orderNo, it.goodsNo, it.status, it.createdAt).joinToString(FIELD)
            })
            .apply()
    }

    private fun parse(raw: String): List<AfterSaleTicket> =
        raw.split(SEP).mapNotNull { item ->
            val p = item.split(FIELD)
            // Rows with fewer than five fields are dropped, so an empty string gives an empty
            // list. An unparsable timestamp becomes 0.
            if (p.size >= 5) AfterSaleTicket(p[0], p[1], p[2], p[3], p[4].toLongOrNull() ?: 0L) else null
        }

    companion object {
        private const val PREFS = "braririo_after_sale"
        private const val KEY = "rows"
        private const val SEP = "\u0001"
        private const val FIELD = "\u0002"
        const val STATUS_ING = "ing"
        const val STATUS_DONE = "done"
    }
}
