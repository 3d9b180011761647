/*
 * Fetches orders through CatalogApi on background threads, feeds the results into OrderStore,
 * SessionStore and CatalogStore, and hands the outcome back on the main thread. Local drafts are
 * answered straight from OrderStore with no request. A null payload leaves every store unchanged.
 */
package com.braririo.app.data

import android.os.Handler
import android.os.Looper
import kotlin.concurrent.thread

object OrderSync {
    private val main = Handler(Looper.getMainLooper())

    fun pull(store: OrderStore, session: SessionStore, done: () -> Unit) {
        thread(name = "braririo-order") {
            val payload = CatalogApi.orders()
            if (payload != null) {
                session.adoptSid(payload.token)
                store.replaceRemote(payload.orders)
                payload.goods.forEach(CatalogStore::putOne)
            }
            // done is posted even when the request failed, so the callback alone does not mean
            // success.
            main.post(done)
        }
    }

    fun pullOne(store: OrderStore, session: SessionStore, orderNo: String, done: (BuyerOrder?) -> Unit) {
        if (OrderStore.isLocalDraft(orderNo)) {
            val local = store.get(orderNo)
            main.post { done(local) }
            return
        }
        thread(name = "braririo-order-one") {
            val payload = CatalogApi.order(orderNo)
            if (payload != null) {
                session.adoptSid(payload.token)
                // Only the first returned order is stored.
                payload.orders.firstOrNull()?.let(store::upsert)
                payload.goods.forEach(CatalogStore::putOne)
            }
            // If the request failed, this still returns whatever copy the store already held.
            main.post { done(store.get(orderNo)) }
        }
    }

    // 按订单号和联系方式查询单个订单。
    fun query(
        store: OrderStore,
        session: SessionStore,
        orderNo: String,
        contact: String,
        done: (BuyerOrder?) -> Unit,
    ) {
        val q = orderNo.trim()
        if (q.isEmpty()) {
            main.post { done(null) }
            return
        }
        // Drafts never reach the server, so contact is not used for them.
        if (OrderStore.isLocalDraft(q)) {
            main.post { done(store.get(q)) }
            return
        }
        thread(name = "braririo-order-query") {
            val payload = CatalogApi.orderQuery(q, contact)
            if (payload != null) {
                session.adoptSid(payload.token)
                payload.orders.firstOrNull()?.let(store::upsert)
                payload.goods.forEach(CatalogStore::putOne)
            }
            // Unlike pullOne, a failed request yields null rather than a cached order.
            main.post { done(if (payload == null) null else store.get(q)) }
        }
    }
}
