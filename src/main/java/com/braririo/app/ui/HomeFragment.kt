/*
 * Shows a status line, a retry button and a grid of up to nine catalog games plus an "all games"
 * cell, and repaints whenever CatalogStore notifies its observers. onViewCreated wires the
 * navigation clicks and registers listener with CatalogStore. onDestroyView unregisters it and
 * clears the binding. paint ignores the list handed to the listener and rereads CatalogStore's
 * featured, games, loading and failed state directly.
 */
package com.braririo.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.braririo.app.R
import com.braririo.app.data.CatalogStore
import com.braririo.app.data.GameItem
import com.braririo.app.databinding.FragmentHomeBinding

class HomeFragment : Fragment() {

    private var _binding: FragmentHomeBinding? = null
    /**
     * Throws if touched outside the window from onCreateView to onDestroyView, while _binding is
     * null.
     */
    private val binding get() = _binding!!

    /**
     * The guard drops notifications that arrive after the view is gone, so paint never touches a
     * null binding.
     */
    private val listener: (List<GameItem>) -> Unit = {
        if (_binding != null && isAdded) paint()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.searchBar.setOnClickListener {
            startActivity(SearchActivity.intent(requireContext()))
        }
        binding.csButton.setOnClickListener { SupportActivity.open(requireContext()) }
        binding.quickGames.setOnClickListener { openGames() }
        binding.catalogBanner.setOnClickListener { openGames() }
        binding.quickFavorites.setOnClickListener {
            startActivity(CollectionActivity.intent(requireContext()))
        }
        binding.quickSupport.setOnClickListener {
            SupportActivity.open(requireContext())
        }
        binding.quickHelp.setOnClickListener {
            startActivity(HelpCenterActivity.intent(requireContext()))
        }
        // Retry only asks the store to reload; the new state reaches the screen through listener.
        binding.retry.setOnClickListener { CatalogStore.refresh() }

        // Registered once per view and paired with remove in onDestroyView, so a recreated view
        // does not leave a stale listener behind.
        CatalogStore.observe(listener)
    }

    private fun paint() {
        // An empty featured list falls back to the full game list, and only the first nine items
        // become tiles.
        val featured = CatalogStore.featured.ifEmpty { CatalogStore.games }
        val tiles = featured.take(9)

        binding.status.setText(
            when {
                CatalogStore.loading            -> R.string.catalog_loading
                CatalogStore.failed && tiles.isEmpty() -> R.string.catalog_load_failed
                CatalogStore.failed             -> R.string.catalog_cached
                tiles.isEmpty()                 -> R.string.catalog_empty
                else                            -> R.string.catalog_browse_notice
            }
        )
        // The status line is hidden only when the load finished without failure and at least one
        // tile exists.
        binding.status.visibility =
            if (CatalogStore.loading || CatalogStore.failed || tiles.isEmpty()) View.VISIBLE
            else View.GONE
        binding.retry.visibility = if (CatalogStore.failed) View.VISIBLE else View.GONE

        // Five-per-row tile grid (item_hot_game).
        binding.hotGames.removeAllViews()
        binding.hotGames.visibility = if (tiles.isEmpty()) View.GONE else View.VISIBLE
        // With no tiles the grid stays hidden and no "all games" cell is added.
        if (tiles.isEmpty()) return

        // Append an "all games" cell after the tiles; it opens the Games tab.
        // It lands in the last row, or in a row of its own if the last row is full.
        val cells: MutableList<GameItem?> = ArrayList<GameItem?>().apply {
            addAll(tiles)
            add(null) // all-games placeholder
        }

        // Nine tiles plus the placeholder make ten cells, which gives two full rows of five. Six
        // tiles make seven cells, which gives rows of five and two. With weightSum 5 and a weight
        // of 1 per cell, cells in a short row keep a fifth of the width.
        cells.chunked(5).forEachIndexed { rowIdx, rowItems ->
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                weightSum = 5f
                if (rowIdx > 0) setPadding(0, dp(12), 0, 0)
            }
            rowItems.forEach { item ->
                val cell = layoutInflater.inflate(R.layout.item_hot_game, row, false)
                cell.layoutParams = LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                )
                // Drop horizontal padding; vertical padding is kept from the layout.
                cell.setPadding(0, cell.paddingTop, 0, cell.paddingBottom)

                val badge = cell.findViewById<ImageView>(R.id.badge)
                val nameText = cell.findViewById<TextView>(R.id.name)
                // A null item marks the appended "all games" cell.
                if (item == null) {
                    // "all games" entry.
                    badge.setImageResource(R.drawable.pz_me_buy)
                    badge.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    nameText.setText(R.string.all_games)
                    cell.setOnClickListener { openGames() }
                } else {
                    PzIcons.bindGame(badge, item)
                    nameText.text = item.name
                    cell.setOnClickListener {
                        startActivity(GoodsListActivity.intent(requireContext(), item.id, item.name))
                    }
                }
                row.addView(cell)
            }
            binding.hotGames.addView(row)
        }
    }

    /** The buy tab is the Games tab. */
    private fun openGames() = MainActivity.openTab(requireContext(), MainActivity.TAB_BUY)

    /**
     * The listener is removed before the binding is cleared, so no repaint can run against a null
     * binding.
     */
    override fun onDestroyView() {
        CatalogStore.remove(listener)
        _binding = null
        super.onDestroyView()
    }

    /**
     * Truncates the result, so 12 at density 2.75 gives 33 px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
