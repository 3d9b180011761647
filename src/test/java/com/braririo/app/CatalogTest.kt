/*
 * Checks the home and buy tabs filled from StandIn's catalogue, reading game names from visible
 * TextViews with the id name. Home must list three featured games and then the all-games entry.
 * Buy groups games by initial letter and shows the games opened earlier in a recent row.
 */
package com.braririo.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.braririo.app.Harness.all
import com.braririo.app.Harness.click
import com.braririo.app.Harness.launchAccepted
import com.braririo.app.Harness.next
import com.braririo.app.Harness.until
import com.braririo.app.ui.GoodsListActivity
import com.braririo.app.ui.HelpCenterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home tab and the buy tab, filled from the stand-in's catalogue. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    /**
     * Only visible name views count, so hidden views with the same id stay out of the list.
     */
    private fun names(group: ViewGroup): List<String> =
        all<TextView>(group).filter { it.id == R.id.name && it.visibility == View.VISIBLE }.map { it.text.toString() }

    @Test
    fun homeShowsFeaturedGamesThenAllGames() {
        val main = launchAccepted()
        val root = main.window.decorView
        val hot = root.findViewById<ViewGroup>(R.id.hot_games)
        until { hot.childCount > 0 }
        assertEquals(listOf("碧蓝航线", "胜利女神：NIKKE", "命运-冠位指定", main.getString(R.string.all_games)), names(hot))
        assertEquals(View.GONE, root.findViewById<View>(R.id.status).visibility)
        ((hot.getChildAt(0) as ViewGroup).getChildAt(2)).performClick()
        // The third featured tile starts a screen whose game_id extra is fgo.
        assertEquals("fgo", shadowOf(main).nextStartedActivity.getStringExtra("game_id"))
        click(root, R.id.quick_help)
        assertEquals(HelpCenterActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun buyGroupsGamesByLetterAndRemembersOpenedOnes() {
        val main = launchAccepted()
        val root = main.window.decorView
        // Waits for home to load first, so the buy tab draws from a fetched catalogue.
        until { root.findViewById<ViewGroup>(R.id.hot_games).childCount > 0 }
        click(root, R.id.tab_buy)
        val tabs = root.findViewById<ViewGroup>(R.id.tabs)
        assertEquals(listOf("B", "F", "L", "N", "P", "S", "Y"), names(tabs))
        assertEquals(7, root.findViewById<ViewGroup>(R.id.sidebar).childCount)
        assertEquals(3, root.findViewById<ViewGroup>(R.id.hot_row).childCount)
        assertEquals(View.GONE, root.findViewById<View>(R.id.recent_block).visibility)
        val groups = root.findViewById<ViewGroup>(R.id.groups)
        val letterB = groups.getChildAt(0).findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.games)
        // A RecyclerView creates no item views until it is measured and laid out, so this gives it
        // a size before its names are read.
        letterB.measure(0, 0); letterB.layout(0, 0, 1000, 1000)
        assertEquals(listOf("碧蓝航线", "棕色尘埃2"), names(letterB))
        letterB.getChildAt(1).performClick()
        val goods = next(main, GoodsListActivity::class.java)
        goods.finish()
        Harness.returnToMain()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.recent_block).visibility)
        // After the return, the recent block is visible and holds only the game just opened.
        assertEquals(listOf("棕色尘埃2"), names(root.findViewById(R.id.recent_row)))
    }
}
