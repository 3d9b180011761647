/*
 * Signs in as the seed buyer through Harness.signIn, then exercises favourites, my orders, order
 * detail, order query and after-sale against the StandIn servers. served reads StandIn's
 * favourites for the signed-in user, so removals in the UI can be checked against what the server
 * holds. started takes the next started intent off the activity's queue, so each tap is checked
 * before the next one. In every test the waits come before the assertions, because loads and
 * server calls finish in the background.
 */
package com.braririo.app

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.braririo.app.Harness.app
import com.braririo.app.Harness.click
import com.braririo.app.Harness.launchAccepted
import com.braririo.app.Harness.open
import com.braririo.app.Harness.rows
import com.braririo.app.Harness.signIn
import com.braririo.app.Harness.text
import com.braririo.app.Harness.toast
import com.braririo.app.Harness.type
import com.braririo.app.Harness.until
import com.braririo.app.data.SessionStore
import com.braririo.app.ui.AfterSaleActivity
import com.braririo.app.ui.BuyerOrderActivity
import com.braririo.app.ui.BuyerOrderDetailActivity
import com.braririo.app.ui.CollectionActivity
import com.braririo.app.ui.ContactActivity
import com.braririo.app.ui.GoodsDetailActivity
import com.braririo.app.ui.OrderQueryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandIn

/** Favourites, my orders, order detail, order query and after-sale, for the seed buyer. */
@RunWith(RobolectricTestRunner::class)
class OrdersTest {
    /**
     * Builds the key from "u" plus the session's userId, so user id 7 reads "u7". A user with no
     * entry gives an empty set.
     */
    private fun served(): Set<String> =
        StandIn.state.favorites["u${SessionStore(app).userId}"].orEmpty().keys

    /**
     * nextStartedActivity also removes the intent it returns, so call this once per tap.
     */
    private fun started(from: android.app.Activity) = shadowOf(from).nextStartedActivity

    /**
     * Adds a favourite from the detail page, then removes favourites in the collection by stale
     * clear, swipe and bulk unfavourite.
     */
    @Test
    fun favouritesFollowTheDetailToggleAndRemove() {
        val main = launchAccepted()
        signIn(main, "buyer", "buyer-pass-1")
        val detail = open(GoodsDetailActivity::class.java, GoodsDetailActivity.intent(app, "200201"))
        // The title is awaited before tapping fav, so fav acts on a loaded goods.
        until { text(detail.window.decorView, R.id.title).isNotEmpty() }
        click(detail.window.decorView, R.id.fav)
        until { "200201" in served() }

        val collection = open(CollectionActivity::class.java, CollectionActivity.intent(app))
        val root = collection.window.decorView
        val list = root.findViewById<RecyclerView>(R.id.list)
        // The three rows include one whose goods is gone; it shows the collection_gone title and
        // makes the stale banner visible.
        until { rows(list).size == 3 }
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.stale).visibility)
        assertTrue(rows(list).any { text(it, R.id.title) == app.getString(R.string.collection_gone) })
        rows(list)[0].findViewById<View>(R.id.copy).performClick()
        assertEquals(app.getString(R.string.goods_copied), toast())
        rows(list)[0].performClick()
        assertEquals(GoodsDetailActivity::class.java.name, started(collection).component?.className)

        click(root, R.id.clear_stale)
        // Clearing stale entries removes 100105 from both the list and the server.
        until { rows(list).size == 2 && "100105" !in served() }
        // The swipe gesture is reached through the private field named swipe by reflection;
        // renaming that field makes getDeclaredField throw.
        val swipe = CollectionActivity::class.java.getDeclaredField("swipe").apply { isAccessible = true }.get(collection) as ItemTouchHelper.SimpleCallback
        // findViewHolderForAdapterPosition needs a laid-out list, which the rows calls in the
        // until above provide.
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        until { rows(list).size == 1 && served().size == 1 }
        click(root, R.id.edit)
        click(root, R.id.select_all)
        click(root, R.id.unfav)
        until { root.findViewById<View>(R.id.empty).visibility == View.VISIBLE }
        // After select-all and unfavourite, the empty view shows and the server holds no
        // favourites.
        assertTrue(served().isEmpty())
    }

    /**
     * Covers order tabs, keyword search, and each row action's target screen.
     */
    @Test
    fun myOrdersTabsSearchAndRowActions() {
        val main = launchAccepted()
        signIn(main, "buyer", "buyer-pass-1")
        val orders = open(BuyerOrderActivity::class.java, BuyerOrderActivity.intent(app))
        val root = orders.window.decorView
        val list = root.findViewById<RecyclerView>(R.id.list)
        until { rows(list).size == 3 }
        val tabs = root.findViewById<ViewGroup>(R.id.tabs)
        tabs.getChildAt(1).performClick()
        // The second tab holds only BO2026001, whose cancel opens ContactActivity.
        assertEquals(listOf(app.getString(R.string.order_no, "BO2026001")), rows(list).map { text(it, R.id.order_no) })
        click(rows(list)[0], R.id.cancel)
        assertEquals(ContactActivity::class.java.name, started(orders).component?.className)
        tabs.getChildAt(0).performClick()
        type(root, R.id.input, "NIKKE")
        click(root, R.id.search)
        // single throws unless the NIKKE search leaves exactly one order.
        val trading = rows(list).single()
        click(trading, R.id.after_sale)
        assertEquals(AfterSaleActivity::class.java.name, started(orders).component?.className)
        click(trading, R.id.copy)
        assertEquals(app.getString(R.string.goods_copied), toast())
        trading.performClick()
        assertEquals("BO2026002", started(orders).getStringExtra("order_no"))
        tabs.getChildAt(3).performClick()
        // An empty query clears the earlier NIKKE filter before searching on the fourth tab.
        type(root, R.id.input, "")
        click(root, R.id.search)
        // That tab's only order offers buy again, which opens goods 300302.
        click(rows(list).single(), R.id.buy_again)
        assertEquals("300302", started(orders).getStringExtra("goods_no"))

        val sale = open(AfterSaleActivity::class.java, AfterSaleActivity.intent(app))
        val saleRoot = sale.window.decorView
        val tickets = saleRoot.findViewById<RecyclerView>(R.id.list)
        assertEquals("胜利女神：NIKKE 国际服 成品号", text(rows(tickets).single(), R.id.title))
        type(saleRoot, R.id.input, "成品号")
        click(saleRoot, R.id.search)
        assertEquals(1, rows(tickets).size)
        // The third after-sale tab is empty, while the second holds the ticket for BO2026002.
        saleRoot.findViewById<ViewGroup>(R.id.tabs).getChildAt(2).performClick()
        assertEquals(View.VISIBLE, saleRoot.findViewById<View>(R.id.empty).visibility)
        saleRoot.findViewById<ViewGroup>(R.id.tabs).getChildAt(1).performClick()
        rows(tickets).single().performClick()
        assertEquals("BO2026002", started(sale).getStringExtra("order_no"))
    }

    /**
     * Checks a pending order, a finished order, and an unknown number, both on first open and on a
     * new intent.
     */
    @Test
    fun orderDetailByStatusAndUnknownNumber() {
        val main = launchAccepted()
        signIn(main, "buyer", "buyer-pass-1")
        val pending = open(BuyerOrderDetailActivity::class.java, BuyerOrderDetailActivity.intent(app, "BO2026001"))
        val root = pending.window.decorView
        until { text(root, R.id.title) == "碧蓝航线 国际服 初始号" }
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.countdown_row).visibility)
        // Minutes and seconds between 10:00 and 11:59, for example "11:58".
        assertTrue(text(root, R.id.countdown).trim().matches(Regex("1[01]:\\d\\d")))
        assertEquals(View.GONE, root.findViewById<View>(R.id.after_sale).visibility)
        click(root, R.id.pay)
        assertEquals(app.getString(R.string.order_submit_toast), toast())
        click(root, R.id.more)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.more_block).visibility)
        click(root, R.id.order_no)
        assertEquals(app.getString(R.string.goods_copied), toast())

        // The controller is kept, not only the activity, so a new intent can later be delivered to
        // this same instance.
        val reopened = Robolectric.buildActivity(BuyerOrderDetailActivity::class.java, BuyerOrderDetailActivity.intent(app, "BO2026003")).setup()
        val done = reopened.get()
        // A finished order shows the done label, hides contact and offers after-sale.
        until { text(done.window.decorView, R.id.pay_status) == app.getString(R.string.order_tab_done) }
        assertEquals(View.GONE, done.window.decorView.findViewById<View>(R.id.contact).visibility)
        click(done.window.decorView, R.id.after_sale)
        assertEquals(AfterSaleActivity::class.java.name, started(done).component?.className)

        val missing = open(BuyerOrderDetailActivity::class.java, BuyerOrderDetailActivity.intent(app, "BO404"))
        until { missing.isFinishing }
        assertEquals(app.getString(R.string.order_missing), toast())
        // Reopened with a number that is neither cached nor served, the page closes and keeps no old order.
        ShadowToast.reset()
        // Delivers BO404 to the already-open finished order's page.
        reopened.newIntent(BuyerOrderDetailActivity.intent(app, "BO404"))
        until { done.isFinishing }
        assertEquals(app.getString(R.string.order_missing), toast())
    }

    /**
     * An empty query is refused; a number alone misses; the number plus its contact finds the
     * order.
     */
    @Test
    fun orderQueryNeedsANumberAndFindsByContact() {
        launchAccepted()
        val query = open(OrderQueryActivity::class.java, OrderQueryActivity.intent(app))
        val root = query.window.decorView
        click(root, R.id.search)
        assertEquals(app.getString(R.string.order_query_need_no), toast())
        type(root, R.id.input, "BO2026002")
        click(root, R.id.search)
        // With only a number, the server lookup ends in the order_query_miss toast.
        until { toast() == app.getString(R.string.order_query_miss) }
        click(root, R.id.contact_toggle)
        type(root, R.id.contact, "13800001111")
        click(root, R.id.search)
        // peekNextStartedActivity waits without using up the intent, which started reads next.
        until { shadowOf(query).peekNextStartedActivity() != null }
        assertEquals("BO2026002", started(query).getStringExtra("order_no"))
        // mine opens BuyerOrderActivity.
        click(root, R.id.mine)
        assertEquals(BuyerOrderActivity::class.java.name, started(query).component?.className)
    }
}
