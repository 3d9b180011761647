/*
 * Runs a catalog search screen where a query can come from the launching intent, the text field, a
 * history tag or a suggestion tag. Every route ends in submit, which saves the query to
 * SearchHistory, runs CatalogApi.search on a worker thread and posts the hits back to the UI
 * thread. The counter searchId ties each result to the search that started it, and showIdle bumps
 * it as well, so a late result never overwrites newer state. Suggestion rows are rebuilt whenever
 * CatalogStore notifies onCatalog, which is registered in onCreate and unregistered in onDestroy.
 */
package com.braririo.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import com.braririo.app.R
import com.braririo.app.data.CatalogApi
import com.braririo.app.data.CatalogStore
import com.braririo.app.data.GameItem
import com.braririo.app.data.SearchHistory
import com.braririo.app.data.SearchHit
import com.braririo.app.databinding.ActivitySearchBinding
import com.braririo.app.ui.adapter.SearchResultAdapter
import kotlin.concurrent.thread

class SearchActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySearchBinding
    private lateinit var history: SearchHistory

    // Bumped on every new search or reset so that stale results are dropped.
    private var searchId = 0

    /**
     * Kept in a field so that the very same instance goes to CatalogStore.observe and
     * CatalogStore.remove; it ignores the list it receives and rebuilds from CatalogStore's own
     * fields.
     */
    private val onCatalog: (List<GameItem>) -> Unit = {
        bindGuess()
    }

    /**
     * goodsNo wins when a hit carries both ids, and a hit with neither id does nothing when
     * tapped.
     */
    private val adapter = SearchResultAdapter { hit ->
        when {
            hit.goodsNo != null -> startActivity(GoodsDetailActivity.intent(this, hit.goodsNo))
            hit.gameId != null -> startActivity(GoodsListActivity.intent(this, hit.gameId, hit.title))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_search)
        history = SearchHistory(this)

        binding.back.setOnClickListener { finish() }

        binding.results.layoutManager = LinearLayoutManager(this)
        binding.results.adapter = adapter

        binding.searchBanner.visibility = View.GONE
        binding.searchBanner.setBackgroundColor(ContextCompat.getColor(this, R.color.login_red))

        CatalogStore.observe(onCatalog)
        bindHistory()

        // A missing or blank extra leaves the screen idle, while a non-blank one is put in the
        // field with the cursor at its end and searched at once.
        val q = intent.getStringExtra(EXTRA_Q).orEmpty().trim()
        if (q.isNotEmpty()) {
            binding.input.setText(q)
            binding.input.setSelection(q.length)
            submit()
        }

        binding.searchBtn.setOnClickListener { submit() }
        // Tapping the loading or empty panel repeats the search with whatever the field holds now.
        binding.empty.setOnClickListener { submit() }
        binding.clear.setOnClickListener { binding.input.setText("") }
        binding.clearHistory.setOnClickListener {
            history.clear()
            bindHistory()
        }

        binding.input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                binding.clear.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
                // Blanking the field returns to idle, and since showIdle bumps searchId, a search
                // still in flight is dropped when it finishes.
                if (s.isNullOrBlank()) showIdle()
            }
        })

        // Only the IME search action is consumed, and every other action returns false so its
        // default handling still runs.
        binding.input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                submit()
                return@setOnEditorActionListener true
            }
            false
        }

        binding.input.requestFocus()
    }

    /**
     * Trims the field, saves a non-empty query to history, then shows the loading text in the
     * empty panel until the worker thread reports back.
     */
    private fun submit() {
        val q = binding.input.text?.toString().orEmpty().trim()
        if (q.isEmpty()) {
            showIdle()
            return
        }
        history.add(q)
        bindHistory()
        // The captured sid goes stale as soon as another submit or showIdle changes searchId.
        val sid = ++searchId
        binding.idle.visibility = View.GONE
        binding.results.visibility = View.GONE
        binding.empty.visibility = View.VISIBLE
        binding.emptyText.setText(R.string.catalog_search_loading)
        thread(name = "braririo-search") {
            val remote = CatalogApi.search(q)
            // Only a null remote response triggers the local fallback, a case-insensitive
            // substring match on game names, so a non-null response with no hits stays empty.
            val hits = remote?.hits ?: run {
                CatalogStore.games.filter { it.name.contains(q, ignoreCase = true) }.map {
                    SearchHit(it.name, it.iconHex, it.letter, it.iconRes, gameId = it.id)
                }
            }
            // Goods are stored from the worker thread before the stale check, so they are kept
            // even when this result is thrown away.
            remote?.goods?.forEach { CatalogStore.putOne(it) }
            runOnUiThread {
                if (isFinishing || sid != searchId) return@runOnUiThread
                adapter.submit(hits)
                // The text is set even when hits exist, but it is only visible when the list is
                // empty: a failure message if the request failed, otherwise the no-results
                // message.
                binding.emptyText.setText(
                    when {
                        remote == null -> R.string.catalog_load_failed
                        else -> R.string.search_empty
                    },
                )
                // Tells the user that the hits shown came from the local catalog because the
                // request failed.
                if (remote == null && hits.isNotEmpty()) {
                    Toast.makeText(this, R.string.catalog_cached, Toast.LENGTH_LONG).show()
                }
                binding.idle.visibility = View.GONE
                binding.results.visibility = if (hits.isEmpty()) View.GONE else View.VISIBLE
                binding.empty.visibility = if (hits.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    private fun showIdle() {
        searchId++
        binding.idle.visibility = View.VISIBLE
        binding.results.visibility = View.GONE
        binding.empty.visibility = View.GONE
        adapter.submit(emptyList())
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the history tags and legacy notice whenever the screen returns to the front.
        if (this::history.isInitialized) bindHistory()
    }

    private fun bindHistory() {
        val items = history.list()
        binding.legacyNotice.visibility =
            if (history.hasVisibleLegacy()) View.VISIBLE else View.GONE
        binding.historyBlock.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        fillWrap(binding.historyTags, items) { q ->
            binding.input.setText(q)
            binding.input.setSelection(q.length)
            submit()
        }
    }

    private fun bindGuess() {
        binding.guessRows.removeAllViews()
        // Uses up to 8 featured items, or the first 8 games when featured is empty, laid out two
        // per row at equal weight.
        val pool = CatalogStore.featured.ifEmpty { CatalogStore.games }.take(8)
        pool.chunked(2).forEach { pair ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(8) }
            }
            pair.forEachIndexed { i, item ->
                val tag = layoutInflater.inflate(R.layout.item_search_tag, row, false) as TextView
                tag.text = item.name
                tag.layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f,
                ).apply {
                    if (i == 1) marginStart = dp(12)
                    marginEnd = 0
                    bottomMargin = 0
                }
                tag.setOnClickListener {
                    binding.input.setText(item.name)
                    binding.input.setSelection(item.name.length)
                    submit()
                }
                row.addView(tag)
            }
            // With an odd count, such as 5 items giving rows of 2, 2 and 1, the last row gets a
            // blank weighted spacer so the lone tag keeps half the width.
            if (pair.size == 1) {
                row.addView(View(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, 0, 1f).apply {
                        marginStart = dp(12)
                    }
                })
            }
            binding.guessRows.addView(row)
        }
    }

    private fun fillWrap(container: LinearLayout, items: List<String>, onClick: (String) -> Unit) {
        // Posted so that container.width holds the laid-out width when the tags are placed.
        container.post {
            container.removeAllViews()
            val maxW = container.width
            var row = newRow()
            container.addView(row)
            var used = 0
            items.forEach { label ->
                val tag = layoutInflater.inflate(R.layout.item_search_tag, row, false) as TextView
                tag.text = label
                tag.setOnClickListener { onClick(label) }
                // Both specs of 0 mean UNSPECIFIED, so measuredWidth is the tag's natural width.
                tag.measure(0, 0)
                val w = tag.measuredWidth + dp(8)
                // A row always takes at least one tag, even one wider than maxW. With maxW 300 and
                // widths 120, 120 and 100, the first two use 240 and the third would reach 340, so
                // it starts a new row.
                if (used + w > maxW && row.childCount > 0) {
                    row = newRow()
                    container.addView(row)
                    used = 0
                }
                row.addView(tag)
                used += w
            }
        }
    }

    private fun newRow() = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
    }

    /**
     * Converts dp to pixels, truncating, so 8 at density 2.75 gives 22.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        CatalogStore.remove(onCatalog)
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_Q = "q"

        /**
         * The empty default query means the screen opens idle with no automatic search.
         */
        fun intent(context: Context, query: String = ""): Intent =
            Intent(context, SearchActivity::class.java).putExtra(EXTRA_Q, query)
    }
}
