/*
 * Builds the recharge screen from the game catalog: a hot strip, a recent strip, and a
 * letter-grouped game wall with a horizontal tab bar and a side rail that both jump to groups.
 * CatalogStore pushes lists into onCatalog, which fills the hot strip, calls paintWall and
 * refreshes recents. paintWall regroups by letter, rebuilds tabs, groups and rail, then highlights
 * one letter. The three letter-keyed view maps are shared by scrolling, jumping and highlighting,
 * and the jumping flag keeps the scroll listener from overriding a tapped letter mid-scroll.
 */
package com.braririo.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braririo.app.R
import com.braririo.app.data.CatalogStore
import com.braririo.app.data.GameItem
import com.braririo.app.data.RecentGames
import com.braririo.app.databinding.FragmentBuyBinding
import com.braririo.app.databinding.ItemGamePickerBinding
import com.braririo.app.ui.adapter.GameWallAdapter
import java.util.SortedMap

/**
 * 充值页：搜索入口 + 热门 + 最近常用 + 按首字母分组的游戏墙。
 */
class BuyFragment : Fragment() {
    private var _binding: FragmentBuyBinding? = null
    /**
     * Throws outside the onCreateView to onDestroyView window, so callbacks check _binding first.
     */
    private val binding get() = _binding!!
    private lateinit var recent: RecentGames

    /**
     * Kept in a field so the same instance given to observe is the one passed to remove in
     * onDestroyView; skips work once the view is gone or the fragment is detached.
     */
    private val onCatalog: (List<GameItem>) -> Unit = {
        if (_binding != null && isAdded) {
            bindStrip(binding.hotRow, CatalogStore.featured)
            paintWall(it)
            bindRecent()
        }
    }

    /**
     * Initial grouping from CatalogStore.games at construction; paintWall replaces it on each
     * update, and the sorted keys fix the order of tabs, groups and rail.
     */
    private var groups: SortedMap<String, List<GameItem>> =
        CatalogStore.games.groupBy { it.letter }.toSortedMap()
    /**
     * Empty string when there are no games.
     */
    private var selected = groups.keys.firstOrNull().orEmpty()
    /**
     * True from a tab or rail tap until 280 ms after the smooth scroll starts.
     */
    private var jumping = false
    private val groupViews = linkedMapOf<String, View>()
    private val tabViews = linkedMapOf<String, View>()
    private val railViews = linkedMapOf<String, TextView>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        FragmentBuyBinding.inflate(inflater, container, false).also { _binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recent = RecentGames(requireContext())
        binding.searchBar.setOnClickListener {
            startActivity(SearchActivity.intent(requireContext()))
        }
        CatalogStore.observe(onCatalog)

        // 滚动时高亮已滚过顶部的最后一个字母分组。
        binding.scroller.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            if (jumping || groupViews.isEmpty()) return@OnScrollChangeListener
            // The 12dp slack lets a group just below the top count as reached; at density 2 with
            // scrollY 500 the cutoff is 524, so groups at 0, 520 and 900 give the second one.
            val cutoff = scrollY + dp(12)
            var hit = groupViews.entries.lastOrNull { (_, v) ->
                offsetInScroll(v) <= cutoff
            }?.key
            // Falls back to the first letter when no group qualifies.
            if (hit == null) hit = groupViews.keys.first()
            if (hit != selected) paintLetters(hit)
        })
    }

    override fun onResume() {
        super.onResume()
        // 回到页面时刷新最近常用。
        if (_binding == null) return
        bindRecent()
    }

    override fun onDestroyView() {
        // Unregistered before the binding is cleared, so no update arrives for a dead view.
        CatalogStore.remove(onCatalog)
        _binding = null
        super.onDestroyView()
    }

    private fun paintWall(games: List<GameItem>) {
        groups = games.groupBy { it.letter }.toSortedMap()
        // Every catalog update resets the highlight to the first letter.
        selected = groups.keys.firstOrNull().orEmpty()
        bindTabs()
        bindGroups()
        bindRail()
        paintLetters(selected)
    }

    private fun bindRecent() {
        val list = recent.games()
        binding.legacyNotice.visibility =
            if (recent.hasVisibleLegacy()) View.VISIBLE else View.GONE
        binding.recentBlock.visibility =
            if (list.isEmpty()) View.GONE else View.VISIBLE
        bindStrip(binding.recentRow, list)
    }

    private fun bindStrip(row: LinearLayout, games: List<GameItem>) {
        // Cleared first because onCatalog and onResume both rebind, and cells would otherwise pile
        // up.
        row.removeAllViews()
        games.forEach { game ->
            val cell = ItemGamePickerBinding.inflate(layoutInflater, row, false)
            PzIcons.bindGame(cell.icon, game)
            cell.name.text = game.name
            cell.root.setOnClickListener { open(game) }
            row.addView(cell.root)
        }
    }

    private fun bindTabs() {
        binding.tabs.removeAllViews()
        tabViews.clear()
        groups.keys.forEach { letter ->
            val tab = layoutInflater.inflate(R.layout.item_letter_tab, binding.tabs, false)
            tab.findViewById<TextView>(R.id.name).text = letter
            tab.setOnClickListener { jumpTo(letter) }
            tabViews[letter] = tab
            binding.tabs.addView(tab)
        }
    }

    private fun bindGroups() {
        binding.groups.removeAllViews()
        groupViews.clear()
        groups.forEach { (letter, list) ->
            val view = layoutInflater.inflate(R.layout.item_buy_group, binding.groups, false)
            view.findViewById<TextView>(R.id.letter).text = letter
            val grid = view.findViewById<RecyclerView>(R.id.games)
            // Five columns; nested scrolling is off so the outer scroller handles all scrolling.
            grid.layoutManager = GridLayoutManager(requireContext(), 5)
            grid.adapter = GameWallAdapter(list) { open(it) }
            grid.isNestedScrollingEnabled = false
            groupViews[letter] = view
            binding.groups.addView(view)
        }
    }

    private fun bindRail() {
        binding.sidebar.removeAllViews()
        railViews.clear()
        groups.keys.forEach { letter ->
            val tile = layoutInflater.inflate(
                R.layout.item_letter_rail,
                binding.sidebar,
                false,
            ) as TextView
            tile.text = letter
            tile.setOnClickListener { jumpTo(letter) }
            railViews[letter] = tile
            binding.sidebar.addView(tile)
        }
    }

    private fun open(game: GameItem) {
        startActivity(GoodsListActivity.intent(requireContext(), game.id, game.name))
    }

    private fun jumpTo(letter: String) {
        // Letters with no group view are ignored.
        val target = groupViews[letter] ?: return
        jumping = true
        paintLetters(letter)
        // Posted so the offset is measured after pending layout.
        binding.scroller.post {
            binding.scroller.smoothScrollTo(0, offsetInScroll(target))
            // The delay roughly covers the smooth scroll, keeping the listener muted until it
            // settles.
            binding.scroller.postDelayed({ jumping = false }, 280)
        }
    }

    private fun paintLetters(letter: String) {
        selected = letter
        tabViews.forEach { (name, tab) ->
            val on = name == letter
            tab.findViewById<TextView>(R.id.name).setTextColor(
                ContextCompat.getColor(requireContext(), if (on) R.color.gray12 else R.color.gray09),
            )
            tab.findViewById<View>(R.id.line).visibility = if (on) View.VISIBLE else View.INVISIBLE
        }
        railViews.forEach { (name, tile) ->
            val on = name == letter
            tile.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (on) R.color.letter_dot else R.color.gray09,
                ),
            )
        }
        // 把字母条顶到适中位置。
        tabViews[letter]?.let { tab ->
            binding.tabsScroll.post {
                // Leaves 24dp before the tab, clamped at 0; a tab at left 30 with density 2 gives
                // 30 - 48, so 0.
                val target = (tab.left - dp(24)).coerceAtLeast(0)
                binding.tabsScroll.smoothScrollTo(target, 0)
            }
        }
    }

    // 子 View 相对滚动容器顶部的纵向偏移。
    private fun offsetInScroll(child: View): Int {
        // Adds each ancestor's top up to, but not including, the scroller, giving the child's top
        // in scroll content coordinates.
        var y = child.top
        var parent = child.parent
        while (parent is View && parent != binding.scroller) {
            y += parent.top
            parent = parent.parent
        }
        return y.coerceAtLeast(0)
    }

    /**
     * Converts dp to pixels, truncating; 12dp at density 2.75 gives 33.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
