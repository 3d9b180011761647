/*
 * Stores buyer orders in private SharedPreferences as one delimited string, holding server orders
 * plus drafts created on this device, newest first. Every write runs save() under a lock on the
 * companion object, which all instances share. Reads parse the whole string on each call.
 */
package com.braririo.app.data

import android.content.Context
import android.content.SharedPreferences

// 주문 목록 — 주문번호·商品编号·상태·생성시각.
// 保存服务器订单以及本机尚未回传的草稿。
class OrderStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // 신청 순(최신 앞).
    fun list(): List<BuyerOrder> = parse(prefs.getString(KEY, "").orEmpty())

    fun get(orderNo: String): BuyerOrder? = list().firstOrNull { it.orderNo == orderNo }

    fun add(goodsNo: String, status: String = STATUS_PENDING): BuyerOrder {
        // Draft numbers are "KO" plus the current milliseconds, for example KO1700000000000, which
        // is exactly the shape isLocalDraft() accepts.
        val order = BuyerOrder(
            orderNo = "KO" + System.currentTimeMillis(),
            goodsNo = goodsNo,
            status = status,
            createdAt = System.currentTimeMillis(),
        )
        // The new order is prepended, which keeps the list newest-first.
        synchronized(OrderStore) { save(listOf(order) + list()) }
        return order
    }

    // 본 단말에만 남은 초안만 삭제한다.
    fun cancel(orderNo: String) {
        if (!isLocalDraft(orderNo)) return
        synchronized(OrderStore) { save(list().filter { it.orderNo != orderNo }) }
    }

    fun upsert(order: BuyerOrder) {
        // Drops any entry with the same number and puts the given order at the front.
        synchronized(OrderStore) { save(listOf(order) + list().filter { it.orderNo != order.orderNo }) }
    }

    // 以服务器订单整体替换，只保留服务器中没有的本机草稿。
    fun replaceRemote(remote: List<BuyerOrder>) {
        val remoteNos = remote.map { it.orderNo }.toSet()
        synchronized(OrderStore) {
            // Example: with remote [A] and stored [KO1700000000000, B], the draft is kept and B is
            // dropped, giving [A, KO1700000000000].
            val stale = list().filter {
                isLocalDraft(it.orderNo) && it.orderNo !in remoteNos
            }
            save(remote + stale)
        }
    }

    // Callers read, change and save the list inside synchronized(OrderStore), so that the order
    // threads' writes never overwrite each other.
    private fun save(list: List<BuyerOrder>) {
        prefs.edit().putString(
            KEY,
            list.joinToString(SEP) { "${it.orderNo}$FIELD${it.goodsNo}$FIELD${it.status}$FIELD${it.createdAt}" },
        ).apply()
    }

    /**
     * An empty string splits into one blank row with fewer than four fields, which is dropped, so
     * no saved data yields an empty list. An unreadable timestamp becomes 0.
     */
    private fun parse(raw: String): List<BuyerOrder> = raw.split(SEP).mapNotNull { row ->
        val f = row.split(FIELD)
        if (f.size < 4) null
        else BuyerOrder(f[0], f[1], f[2], f[3].toLongOrNull() ?: 0L)
    }

    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_TRADING = "trading"
        const val STATUS_DONE = "done"
        // 경계 문자 — 기기에서 타이핑 불가라 商品编号·주문번호와 충돌 없음.
        private const val SEP = "\u0001"
        private const val FIELD = "\u0002"
        private const val PREFS = "braririo_orders"
        private const val KEY = "rows"

        // 本机草稿：KO + 毫秒时间戳。
        fun isLocalDraft(orderNo: String): Boolean {
            if (!orderNo.startsWith("KO")) return false
            val ms = orderNo.removePrefix("KO").toLongOrNull() ?: return false
            // The number must reach 1_000_000_000_000 (13 digits of milliseconds), so a short
            // number such as KO123 is not treated as a draft.
            return ms >= 1_000_000_000_000L
        }
    }
}
