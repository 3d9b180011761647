/*
 * Drives the goods list, goods detail, search, yesterday's deals and the home routes under
 * Robolectric. Each test first launches the app through launchAccepted, which starts the StandIn
 * servers and accepts consent. It then opens a screen with that screen's own intent factory and
 * waits with until for background loads to land on the main looper. After that it taps views and
 * checks texts, visibility, started intents, toasts, the clipboard and FavStore. pick reads
 * whichever dialog appeared last, so it must follow directly after the tap that opens a menu
 * sheet.
 */
package com.braririo.app

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.braririo.app.Harness.app
import com.braririo.app.Harness.click
import com.braririo.app.Harness.launchAccepted
import com.braririo.app.Harness.next
import com.braririo.app.Harness.open
import com.braririo.app.Harness.rows
import com.braririo.app.Harness.settle
import com.braririo.app.Harness.text
import com.braririo.app.Harness.toast
import com.braririo.app.Harness.until
import com.braririo.app.data.FavStore
import com.braririo.app.ui.ContactActivity
import com.braririo.app.ui.GoodsDetailActivity
import com.braririo.app.ui.GoodsListActivity
import com.braririo.app.ui.HelpCenterActivity
import com.braririo.app.ui.HomeRoutes
import com.braririo.app.ui.LoginActivity
import com.braririo.app.ui.MainActivity
import com.braririo.app.ui.SearchActivity
import com.braririo.app.ui.YesterdayDealActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandIn
import java.util.Calendar

/** Goods list, goods detail, search, yesterday's deals and the home routes. */
@RunWith(RobolectricTestRunner::class)
class GoodsTest {
    /** Picks the row named [label] in the menu sheet that is showing. */
    private fun pick(label: String) {
        // Takes the first child of the dialog's content frame as the row container. Every row
        // needs an R.id.name TextView, and first throws if no row's text equals label.
        val box = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (0 until box.childCount).map { box.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.name).text == label }.performClick()
        // Drains the main looper so the effect of the picked row shows before the caller's next
        // assertion.
        settle()
    }

    /**
     * Checks that kind, region, sort, chip and price filters change the list, survive a new list
     * instance, and that a row opens its detail.
     */
    @Test
    fun goodsListFiltersRemembersAndOpensDetail() {
        launchAccepted()
        // Declared var because the list is finished and reopened further down, to show that the
        // last filters are restored.
        var list = open(GoodsListActivity::class.java, GoodsListActivity.intent(app, "azur", "碧蓝航线"))
        var root = list.window.decorView
        // The catalog loads in the background, so the count is polled until all three goods of
        // this game are shown.
        until { text(root, R.id.count) == "3" }
        click(root, R.id.kind_finished)
        assertEquals("1", text(root, R.id.count))
        // Switching to the starter kind and then picking the 日服 region leaves one goods.
        click(root, R.id.kind_starter)
        click(root, R.id.region_tab_row)
        pick("日服")
        assertEquals("日服", text(root, R.id.region_tab))
        assertEquals("1", text(root, R.id.count))
        click(root, R.id.region_tab_row)
        // Resetting the region keeps the starter kind, so the price-ascending sort below orders
        // the three starter goods.
        pick(app.getString(R.string.filter_region_all))
        click(root, R.id.sort_tab_row)
        pick("号价从低到高")
        // A lambda, so each call lays the list out again through rows and reads the rows as they
        // are now.
        val titles = { rows(root.findViewById(R.id.list)).map { text(it, R.id.title) } }
        assertEquals(listOf("碧蓝航线 台服 初始号 限定角色", "碧蓝航线 日服 初始号 高星开局", "碧蓝航线 国际服 初始号"), titles())
        // The chip is chosen by position, not by label; the second chip leaves only one starter
        // goods.
        root.findViewById<ViewGroup>(R.id.chips).getChildAt(1).performClick()
        assertEquals(listOf("碧蓝航线 日服 初始号 高星开局"), titles())
        // The switch's description before the tap decides which layout should show next.
        val small = root.findViewById<View>(R.id.layout_switch).contentDescription
        click(root, R.id.layout_switch)
        assertTrue(small != root.findViewById<View>(R.id.layout_switch).contentDescription)
        val big = rows(root.findViewById(R.id.list)).single()
        // The time view must exist exactly when the old description was switch_big, so the
        // description names the layout the switch leads to.
        assertTrue((big.findViewById<View>(R.id.time) != null) == (small == app.getString(R.string.switch_big)))
        big.performClick()
        assertEquals("100104", shadowOf(list).nextStartedActivity.getStringExtra("goods_no"))

        // A fresh instance that still counts 1, where an unfiltered list counted 3, shows that the
        // filters were kept.
        list.finish()
        list = open(GoodsListActivity::class.java, GoodsListActivity.intent(app, "azur", "碧蓝航线"))
        root = list.window.decorView
        until { text(root, R.id.count) == "1" }
        click(root, R.id.price_tab_row)
        val sheet = ShadowDialog.getLatestDialog()
        // Writes 500 into the sheet's minimum field; apply then closes the sheet and filters.
        sheet.findViewById<TextView>(R.id.price_min).text = "500"
        sheet.findViewById<View>(R.id.apply).performClick()
        settle()
        assertEquals(app.getString(R.string.price_tab_min, 500), text(root, R.id.price_tab))
        // No remaining goods meets the 500 minimum, so the empty view shows with filter_empty.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.empty).visibility)
        assertEquals(app.getString(R.string.filter_empty), text(root, R.id.empty))
    }

    /**
     * Checks a loaded goods detail, then shows that an unknown goods number closes the page.
     */
    @Test
    fun goodsDetailPackagesFavouriteShareConsult() {
        launchAccepted()
        val detail = open(GoodsDetailActivity::class.java, GoodsDetailActivity.intent(app, "100101"))
        val root = detail.window.decorView
        until { text(root, R.id.title) == "碧蓝航线 日服 成品号 全图鉴" }
        assertEquals(app.getString(R.string.heat, 326), text(root, R.id.heat))
        val packages = root.findViewById<ViewGroup>(R.id.packages_list)
        assertEquals(2, packages.childCount)
        // The second of the two packages is disabled; after clicking it, hao_jia is expected to
        // read 1280.
        assertFalse(packages.getChildAt(1).isEnabled)
        packages.getChildAt(1).performClick()
        assertEquals("1280", text(root, R.id.hao_jia))
        click(root, R.id.tab_asset)
        // The asset tab reveals asset_pane holding exactly two children.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.asset_pane).visibility)
        assertEquals(2, root.findViewById<ViewGroup>(R.id.asset_pane).childCount)

        click(root, R.id.fav)
        // The favourite is stored asynchronously, so the test waits for the fav_on toast before
        // reading FavStore.
        until { toast() == app.getString(R.string.fav_on) }
        assertTrue(FavStore(app).has("100101"))
        click(root, R.id.share)
        // The non-null assertion fails the test outright if share put nothing on the clipboard.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("https://shop.example/goods/100101/", clip.getItemAt(0).text)
        // Consult starts ContactActivity and passes along the goods number.
        click(root, R.id.consult)
        val consult = shadowOf(detail).nextStartedActivity
        assertEquals(ContactActivity::class.java.name, consult.component?.className)
        assertEquals("100101", consult.getStringExtra("goods_no"))

        // The first tag is the TextView 买后代肝; tapping it shows a popup window, found through the
        // application's shadow.
        val tick = root.findViewById<ViewGroup>(R.id.tags).getChildAt(0) as TextView
        assertEquals("买后代肝", tick.text)
        tick.performClick()
        assertTrue(shadowOf(app).latestPopupWindow.isShowing)

        // With the number 999999 the page finishes itself and toasts catalog_load_failed.
        val missing = open(GoodsDetailActivity::class.java, GoodsDetailActivity.intent(app, "999999"))
        until { missing.isFinishing }
        assertEquals(app.getString(R.string.catalog_load_failed), toast())
    }

    /**
     * Checks served search hits, the history block, and the local fallback when the servers are
     * down.
     */
    @Test
    fun searchServedHistoryAndLocalFallback() {
        launchAccepted()
        // Waits for CatalogStore.games to fill before searching.
        until { com.braririo.app.data.CatalogStore.games.isNotEmpty() }
        val search = open(SearchActivity::class.java, SearchActivity.intent(app, "碧蓝"))
        val root = search.window.decorView
        val results = root.findViewById<RecyclerView>(R.id.results)
        until { results.visibility == View.VISIBLE }
        val hits = rows(results)
        // The first hit is the game and the second is its goods.
        assertEquals(listOf("碧蓝航线", "碧蓝航线 日服 成品号 全图鉴"), hits.take(2).map { text(it, R.id.name) })
        // nextStartedActivity removes each intent as it reads it, so each click is checked right
        // after it.
        hits[1].performClick()
        assertEquals("100101", shadowOf(search).nextStartedActivity.getStringExtra("goods_no"))
        hits[0].performClick()
        assertEquals(GoodsListActivity::class.java.name, shadowOf(search).nextStartedActivity.component?.className)

        // Clearing the input shows the history block with two guess rows; clear_history then hides
        // that block.
        click(root, R.id.clear)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.history_block).visibility)
        assertEquals(2, root.findViewById<ViewGroup>(R.id.guess_rows).childCount)
        click(root, R.id.clear_history)
        assertEquals(View.GONE, root.findViewById<View>(R.id.history_block).visibility)

        // With the servers stopped, searching NIKKE still finds one game and shows the
        // catalog_cached toast.
        StandIn.stop()
        try {
            root.findViewById<TextView>(R.id.input).text = "NIKKE"
            click(root, R.id.search_btn)
            until { results.visibility == View.VISIBLE }
            assertEquals(listOf("胜利女神：NIKKE"), rows(results).map { text(it, R.id.name) })
            assertEquals(app.getString(R.string.catalog_cached), toast())
        } finally {
            // Runs in finally so the servers are started again even when an assertion above fails.
            StandIn.start()
        }
    }

    /**
     * Checks the weekday label, the ranking rows, their totals, and both buy paths.
     */
    @Test
    fun yesterdayDealsRankAndBuy() {
        val main = launchAccepted()
        val deals = open(YesterdayDealActivity::class.java, YesterdayDealActivity.intent(app))
        val root = deals.window.decorView
        // Yesterday is taken from the same clock the screen reads.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        val weekdays = app.resources.getStringArray(R.array.deal_weekdays)
        assertEquals(7, weekdays.size)
        // DAY_OF_WEEK runs from Sunday = 1, so subtracting 1 gives a 0-based index; if yesterday
        // is Monday (2), the label is weekdays[1].
        assertEquals(weekdays[yesterday.get(Calendar.DAY_OF_WEEK) - 1], text(root, R.id.weekday))
        val ranks = rows(root.findViewById(R.id.list))
        assertEquals(View.VISIBLE, ranks[0].findViewById<View>(R.id.medal).visibility)
        assertEquals("4", text(ranks[3], R.id.rank))
        // The total label must equal the sum of the eight rows' counts.
        assertEquals(text(root, R.id.total), ranks.sumOf { text(it, R.id.count).toInt() }.toString())
        assertEquals(8, ranks.size)
        for (rank in ranks) {
            rank.performClick()
            // next asserts that GoodsListActivity was started and opens it; waiting for rows shows
            // that every ranked game has goods.
            val goods = next(deals, GoodsListActivity::class.java).window.decorView
            until { rows(goods.findViewById(R.id.list)).isNotEmpty() }
        }
        // Without a game, buy sends MainActivity to TAB_BUY.
        click(root, R.id.buy)
        assertEquals(MainActivity.TAB_BUY, shadowOf(deals).nextStartedActivity.getIntExtra(MainActivity.EXTRA_TAB, -1))
        // Opened for the game azur, buy finishes the deals page instead and leaves MainActivity
        // running.
        val forGame = open(YesterdayDealActivity::class.java, YesterdayDealActivity.intent(app, "azur"))
        click(forGame.window.decorView, R.id.buy)
        assertTrue(forGame.isFinishing)
        assertFalse(main.isFinishing)
    }

    /**
     * Maps each home link to the screen, tab or extra that HomeRoutes.open starts.
     */
    @Test
    fun homeRoutesReachTheirScreens() {
        val main = launchAccepted()
        // The game lookups below need a loaded catalog.
        until { com.braririo.app.data.CatalogStore.games.isNotEmpty() }
        // Each call routes from main and takes the intent that the route started.
        fun route(href: String): android.content.Intent {
            HomeRoutes.open(main, href)
            return shadowOf(main).nextStartedActivity
        }
        assertEquals(MainActivity.TAB_HOME, route("/").getIntExtra(MainActivity.EXTRA_TAB, -1))
        // A full link to the buy path lands on the buy tab, the same as a path.
        assertEquals(MainActivity.TAB_BUY, route("https://shop.example/buy/").getIntExtra(MainActivity.EXTRA_TAB, -1))
        assertEquals(HelpCenterActivity::class.java.name, route("/help/").component?.className)
        assertEquals(ContactActivity::class.java.name, route("/contact/").component?.className)
        // An order query link opens ContactActivity.
        assertEquals(ContactActivity::class.java.name, route("/orders/query/").component?.className)
        // The register link opens LoginActivity with the register flag set.
        assertTrue(route("/accounts/register/").let { it.component?.className == LoginActivity::class.java.name && it.getBooleanExtra("register", false) })
        assertEquals("fgo", route("/game/fgo/").getStringExtra("game_id"))
        // An unknown game id falls back to the buy tab.
        assertEquals(MainActivity.TAB_BUY, route("/game/unknown/").getIntExtra(MainActivity.EXTRA_TAB, -1))
        assertEquals("100102", route("/goods/100102/").getStringExtra("goods_no"))
        // Any path that is not recognised also lands on the buy tab.
        assertEquals(MainActivity.TAB_BUY, route("/elsewhere/").getIntExtra(MainActivity.EXTRA_TAB, -1))
    }
}
