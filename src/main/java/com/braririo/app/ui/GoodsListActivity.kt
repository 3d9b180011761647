package com.braririo.app.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braririo.app.R
import com.braririo.app.data.CatalogApi
import com.braririo.app.data.CatalogStore
import com.braririo.app.data.FilterStore
import com.braririo.app.data.GameItem
import com.braririo.app.data.Goods
import com.braririo.app.data.GoodsFilter
import com.braririo.app.data.MockCatalog
import com.braririo.app.data.RecentGames
import com.braririo.app.databinding.ActivityGoodsListBinding
import com.braririo.app.ui.adapter.GoodsAdapter
import kotlin.concurrent.thread

/**
 * Goods list for one game: top bar (game icon, game switch, search capsule),
 * 上架/求购 segment, quick-filter chip row and the 区域/排序/价格/筛选 tabs.
 * All narrowing is applied locally by [GoodsFilter]. The tab menus are
 * top-anchored dialogs.
 */
class GoodsListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGoodsListBinding
    private lateinit var gameId: String
    private lateinit var store: FilterStore
    private val adapter = GoodsAdapter { item ->
        startActivity(GoodsDetailActivity.intent(this, item.goodsNo))
    }
    private var filter = GoodsFilter()
    private val chipViews = LinkedHashMap<String, TextView>()

    /** Last known goods payload for this game; null while none is known. */
    private var remoteGoods: List<Goods>? = null
    private var remoteRegions: List<String>? = null
    private var loading = false
    private var failed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_goods_list)

        gameId = intent.getStringExtra(EXTRA_GAME_ID).orEmpty()
        // Without an id, setup stops here; the lateinit `store` is never set, so nothing below may
        // run.
        if (gameId.isEmpty()) {
            finish()
            return
        }

        // A game is recorded as recent only once a non-empty id is known.
        RecentGames(this).touch(gameId)

        store = FilterStore(this, gameId)
        // Drop persisted trusts that are no longer among the quick filters.
        val known = MockCatalog.quickFilters.map { it.filterName }.toSet()
        // Only trusts are checked against the quick filters here; a stale region is checked once a
        // payload with regions arrives.
        filter = store.load().let { it.copy(trusts = it.trusts.filter { t -> t in known }.toSet()) }

        binding.back.setOnClickListener { finish() }

        // Unknown games fall back to the passed title, then to the id.
        val passed = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val game = CatalogStore.find(gameId)
            ?: GameItem(gameId, passed.ifEmpty { gameId }, "#", "#3D7CFF")
        PzIcons.bindGame(binding.gameIcon, game, 8f)
        binding.gameSwitch.setOnClickListener { MainActivity.openTab(this, MainActivity.TAB_BUY) }
        binding.searchCapsule.setOnClickListener { startActivity(SearchActivity.intent(this)) }

        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter

        bindChips()

        binding.kindStarter.setOnClickListener { commit(filter.copy(kind = Goods.KIND_STARTER)) }
        binding.kindFinished.setOnClickListener { commit(filter.copy(kind = Goods.KIND_FINISHED)) }

        binding.regionTabRow.setOnClickListener { showRegion() }
        binding.sortTabRow.setOnClickListener { showSort() }
        binding.priceTabRow.setOnClickListener { showPrice() }
        binding.filterTabRow.setOnClickListener { showBoard() }

        binding.favorites.setOnClickListener { startActivity(CollectionActivity.intent(this)) }

        // Back-to-top button shows once the first item has scrolled away.
        binding.list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // For an empty list this is NO_POSITION (-1), so the button stays hidden.
                val off = (recyclerView.layoutManager as LinearLayoutManager)
                    .findFirstVisibleItemPosition() > 0
                // INVISIBLE rather than GONE keeps the button's space in the layout.
                binding.backTop.visibility = if (off) View.VISIBLE else View.INVISIBLE
            }
        })
        binding.backTop.setOnClickListener { binding.list.smoothScrollToPosition(0) }

        // Read before the first paint so the list starts in the persisted card size.
        adapter.big = store.bigCard()
        paintLayoutSwitch()
        binding.layoutSwitch.setOnClickListener {
            adapter.big = !adapter.big
            store.setBigCard(adapter.big)
            paintLayoutSwitch()
        }

        // Paint from the cached payload (if any) before asking.
        remoteGoods = CatalogStore.goodsFor(gameId)
        // Tapping the empty row asks again.
        binding.empty.setOnClickListener { loadGoods() }
        // This is also the first paint: render() inside shows the cached goods (if any) with the
        // loading hint.
        loadGoods()
    }

    /** One fetch attempt; settles `remoteGoods` (a real — possibly empty —
     *  payload) or `failed`, then repaints. */
    private fun loadGoods() {
        // Only one fetch runs at a time; the flag is cleared only on the UI thread, so a tap on
        // the empty row during a fetch does nothing.
        if (loading) return
        loading = true
        // Clearing the failure and repainting first makes the empty row show the loading hint
        // rather than a stale failure.
        failed = false
        render()
        thread(name = "braririo-goods") {
            val payload = CatalogApi.goods(gameId)
            // A fetch that completes after the activity started finishing is dropped without being
            // stored.
            if (isFinishing) return@thread
            if (payload == null) {
                runOnUiThread {
                    // Checked again because the activity can start finishing between posting this
                    // block and running it.
                    if (isFinishing) return@runOnUiThread
                    loading = false
                    failed = true
                    render()
                }
                return@thread
            }
            // Stored from the worker thread before the UI update, so the cache is filled even if
            // the UI block later bails out.
            CatalogStore.putGoods(gameId, payload.goods, payload.regions)
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                loading = false
                remoteGoods = payload.goods
                val regions = payload.regions
                // A filtered region the server no longer offers would hide
                // everything; only trust that judgement from a non-empty region
                // list. Re-persist so the stale choice is not revived.
                if (regions != null) {
                    remoteRegions = regions
                    if (filter.region != null && regions.isNotEmpty() && filter.region !in regions) {
                        filter = filter.copy(region = null)
                        store.save(filter)
                    }
                }
                render()
            }
        }
    }

    private fun bindChips() {
        binding.chips.removeAllViews()
        chipViews.clear()
        for (quick in MockCatalog.quickFilters) {
            val chip = layoutInflater.inflate(R.layout.item_filter_chip, binding.chips, false) as TextView
            chip.text = quick.filterName
            chip.setOnClickListener {
                // add() returns false when the name is already present, so one tap toggles it.
                val next = filter.trusts.toMutableSet().also { s ->
                    if (!s.add(quick.filterName)) s.remove(quick.filterName)
                }
                commit(filter.copy(trusts = next))
            }
            chipViews[quick.filterName] = chip
            binding.chips.addView(chip)
        }
    }

    private fun render() {
        // Read once so the whole paint uses a single filter value.
        val filter = filter
        // Falls back from the live payload to the cache, then to an empty list, so render() is
        // safe before any data exists.
        val source = remoteGoods ?: CatalogStore.goodsFor(gameId) ?: emptyList()
        val shown = filter.apply(source)
        adapter.submit(shown)
        // The count is of the goods left after filtering, not of the whole payload.
        binding.count.text = "${shown.size}"

        // The loading / failure hint takes precedence over the filtered-empty text.
        binding.empty.setText(
            when {
                loading -> R.string.catalog_goods_loading
                failed -> R.string.catalog_load_failed
                else -> R.string.filter_empty
            },
        )
        // The empty row also shows while loading or after a failure; tapping it starts loadGoods()
        // again.
        binding.empty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
        binding.list.visibility = if (shown.isEmpty()) View.GONE else View.VISIBLE

        paintChips()
        paintTabs()
        paintKindTabs()
    }

    /**
     * Every filter change is persisted before repainting, so it survives leaving the screen.
     */
    private fun commit(next: GoodsFilter) {
        filter = next
        store.save(filter)
        render()
    }

    private fun paintChips() {
        for ((name, chip) in chipViews) {
            val on = name in filter.trusts
            chip.setBackgroundResource(if (on) R.drawable.bg_chip_on else R.drawable.bg_chip)
            chip.setTextColor(ContextCompat.getColor(this, if (on) R.color.gray12 else R.color.text_medium))
        }
    }

    private fun paintTabs() {
        // Region tab is highlighted while a region is set or its menu is open.
        val regionHot = filter.region != null || openMenu == MENU_REGION
        binding.regionTab.text = filter.region ?: getString(R.string.filter_region)
        binding.regionTab.setTextColor(tabColor(regionHot))
        paintTabCaret(binding.regionCaret, open = openMenu == MENU_REGION, active = filter.region != null)

        // Sort tab is highlighted whenever the sort is non-default.
        val sortFilter = filter.sortType != "default"
        val sortActive = sortFilter || openMenu == MENU_SORT
        binding.sortTab.text = getString(R.string.sort_tab)
        binding.sortTab.setTextColor(tabColor(sortActive))
        paintTabCaret(binding.sortCaret, open = openMenu == MENU_SORT, active = sortFilter)

        // Price tab shows the set bounds while any is set.
        val priceActive = filter.hasPrice || openMenu == MENU_PRICE
        binding.priceTab.text = when {
            filter.priceMin != null && filter.priceMax != null -> getString(
                R.string.price_tab_range,
                filter.priceMin,
                filter.priceMax,
            )
            filter.priceMin != null -> getString(R.string.price_tab_min, filter.priceMin)
            filter.priceMax != null -> getString(R.string.price_tab_max, filter.priceMax)
            else -> getString(R.string.price_tab)
        }
        binding.priceTab.setTextColor(tabColor(priceActive))
        paintTabCaret(binding.priceCaret, open = openMenu == MENU_PRICE, active = filter.hasPrice)

        // Filter tab has no caret: its label and funnel icon are highlighted
        // once board options are set or while its sheet is open.
        val filterColor = tabColor(filter.hasBoard || openMenu == MENU_FILTER)
        binding.filterTab.setTextColor(filterColor)
        binding.filterFunnel.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN)
    }

    /** Tint a tab's caret (highlighted while open or active) and flip it while open. */
    private fun paintTabCaret(caret: ImageView, open: Boolean, active: Boolean) {
        caret.setColorFilter(tabColor(open || active), PorterDuff.Mode.SRC_IN)
        // A 180° turn points the caret the other way while its menu is open.
        caret.rotation = if (open) 180f else 0f
    }

    private fun paintKindTabs() {
        // Any kind other than KIND_FINISHED highlights the starter tab.
        val finished = filter.kind == Goods.KIND_FINISHED
        paintKindTab(binding.kindStarter, !finished)
        paintKindTab(binding.kindFinished, finished)
    }

    private fun paintKindTab(tab: TextView, on: Boolean) {
        tab.setTextColor(
            ContextCompat.getColor(this, if (on) R.color.hao_jia else R.color.text_medium),
        )
        // Deriving from the current typeface keeps the font family and changes only the weight.
        tab.typeface = Typeface.create(tab.typeface, if (on) Typeface.BOLD else Typeface.NORMAL)
    }

    private fun paintLayoutSwitch() {
        // The description names the layout a tap switches to.
        binding.layoutSwitch.contentDescription =
            getString(if (adapter.big) R.string.switch_small else R.string.switch_big)
    }

    /** The tab whose menu is on screen; null while no menu is open. */
    private var openMenu: String? = null

    /** A top-anchored, title-less menu dialog that marks [menu] as open while shown. */
    private fun menuSheet(menu: String): Dialog {
        val sheet = Dialog(this)
        sheet.requestWindowFeature(Window.FEATURE_NO_TITLE)
        sheet.window?.setBackgroundDrawableResource(android.R.color.transparent)
        sheet.window?.setGravity(Gravity.TOP)
        sheet.window?.setWindowAnimations(0)
        // openMenu tracks the dialog's own show/dismiss, so the tab highlight clears however the
        // menu closes (back, outside tap, or a row).
        sheet.setOnShowListener { openMenu = menu; paintTabs() }
        sheet.setOnDismissListener { openMenu = null; paintTabs() }
        return sheet
    }

    /** Show a menu at the top of the screen, full width and content height. */
    private fun presentMenu(sheet: Dialog) {
        // Gravity and size are applied after setContentView, just before show().
        sheet.window?.apply {
            setGravity(Gravity.TOP)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setWindowAnimations(0)
        }
        sheet.show()
    }

    /** 区域 menu: 不限 (all) followed by the regions of the last payload. */
    private fun showRegion() {
        val sheet = menuSheet(MENU_REGION)
        val box = layoutInflater.inflate(R.layout.dialog_sort, null) as LinearLayout
        (listOf<String?>(null) + regionChoices()).forEach { option ->
            val row = layoutInflater.inflate(R.layout.item_sort, box, false)
            val name = row.findViewById<TextView>(R.id.name)
            name.text = option ?: getString(R.string.filter_region_all)
            // The 不限 row is highlighted while no region is set, since both are null.
            name.setTextColor(tabColor(filter.region == option))
            // The check mark is hidden; the current choice is marked by colour only.
            row.findViewById<TextView>(R.id.mark).visibility = View.GONE
            row.setOnClickListener { commit(filter.copy(region = option)); sheet.dismiss() }
            box.addView(row)
        }
        sheet.setContentView(box)
        presentMenu(sheet)
    }

    /** 排序 menu: the named sort rows. */
    private fun showSort() {
        val sheet = menuSheet(MENU_SORT)
        val box = layoutInflater.inflate(R.layout.dialog_sort, null) as LinearLayout
        for (sort in MockCatalog.sortList) {
            val row = layoutInflater.inflate(R.layout.item_sort, box, false)
            val name = row.findViewById<TextView>(R.id.name)
            name.text = sort.sortName
            name.setTextColor(tabColor(sort.sortType == filter.sortType))
            row.findViewById<TextView>(R.id.mark).visibility = View.GONE
            row.setOnClickListener { commit(filter.copy(sortType = sort.sortType)); sheet.dismiss() }
            box.addView(row)
        }
        sheet.setContentView(box)
        presentMenu(sheet)
    }

    /** 价格 menu: min/max bounds. 清空 wipes both inputs; 确定 commits whatever
     *  parses as an Int (anything else clears that bound). */
    private fun showPrice() {
        val sheet = menuSheet(MENU_PRICE)
        val view = layoutInflater.inflate(R.layout.dialog_price, null)
        val minInput = view.findViewById<TextView>(R.id.price_min)
        val maxInput = view.findViewById<TextView>(R.id.price_max)
        minInput.text = filter.priceMin?.toString().orEmpty()
        maxInput.text = filter.priceMax?.toString().orEmpty()
        // Only the inputs are wiped; the filter changes only when 确定 is tapped, and dismissing
        // keeps the old bounds.
        view.findViewById<View>(R.id.clear).setOnClickListener { minInput.text = ""; maxInput.text = "" }
        view.findViewById<View>(R.id.apply).setOnClickListener {
            commit(filter.copy(
                priceMin = minInput.text.toString().trim().toIntOrNull(),
                priceMax = maxInput.text.toString().trim().toIntOrNull(),
            ))
            sheet.dismiss()
        }
        sheet.setContentView(view)
        presentMenu(sheet)
    }

    /**
     * 筛选 board: a left group rail (the trust group) and a right option panel
     * with the or/and toggle and one chip per quick filter. Changes stay on a
     * working copy until 确定 commits them.
     */
    private fun showBoard() {
        val sheet = menuSheet(MENU_FILTER)
        val view = layoutInflater.inflate(R.layout.dialog_filter, null)
        val groups = view.findViewById<LinearLayout>(R.id.groups)
        val options = view.findViewById<LinearLayout>(R.id.options)
        // Working copy, committed only by 确定.
        var pending = filter

        // The panel is rebuilt on every tap so the toggle text and chip states follow `pending`.
        fun paintOptions() {
            options.removeAllViews()
            // The or/and toggle sits at the top of the panel; a tap flips the mode.
            val toggle = TextView(this).apply {
                text = getString(if (pending.trustOr) R.string.filter_or_on else R.string.filter_or_off)
                setTextColor(ContextCompat.getColor(this@GoodsListActivity, R.color.official))
                textSize = 12f
                setPadding(0, 0, 0, dp(8))
                setOnClickListener {
                    pending = pending.copy(trustOr = !pending.trustOr)
                    paintOptions()
                }
            }
            options.addView(toggle)
            for (quick in MockCatalog.quickFilters) {
                options.addView(optionChip(quick.filterName, quick.filterName in pending.trusts) {
                    val next = pending.trusts.toMutableSet().also { s ->
                        if (!s.add(quick.filterName)) s.remove(quick.filterName)
                    }
                    pending = pending.copy(trusts = next)
                    paintOptions()
                })
            }
        }

        groups.removeAllViews()
        val header = TextView(this).apply {
            text = getString(R.string.filter_trust)
            gravity = Gravity.CENTER
            setPadding(0, dp(14), 0, dp(14))
            setTextColor(ContextCompat.getColor(this@GoodsListActivity, R.color.text_dark))
            setBackgroundColor(ContextCompat.getColor(this@GoodsListActivity, R.color.white))
        }
        groups.addView(header, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        paintOptions()

        view.findViewById<View>(R.id.close).setOnClickListener { sheet.dismiss() }
        view.findViewById<View>(R.id.clear).setOnClickListener {
            // Resets only trusts and the or/and mode of the working copy; region, sort and price
            // stay as they are.
            pending = pending.copy(trusts = emptySet(), trustOr = false)
            paintOptions()
        }
        view.findViewById<View>(R.id.apply).setOnClickListener {
            // The whole working copy replaces the filter, including the fields this board does not
            // edit.
            commit(pending)
            sheet.dismiss()
        }
        sheet.setContentView(view)
        presentMenu(sheet)
    }

    /** One board option chip, inflated from the same layout as the quick-filter
     *  chips; 40dp tall with a 105dp minimum width. */
    private fun optionChip(label: String, on: Boolean, onClick: () -> Unit): TextView =
        (layoutInflater.inflate(R.layout.item_filter_chip, null, false) as TextView).apply {
            text = label
            setBackgroundResource(if (on) R.drawable.bg_chip_on else R.drawable.bg_chip)
            setTextColor(ContextCompat.getColor(this@GoodsListActivity, if (on) R.color.gray12 else R.color.text_medium))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)).apply {
                bottomMargin = dp(8)
                marginEnd = dp(8)
            }
            minWidth = dp(105)
            setOnClickListener { onClick() }
        }

    /** Regions offered by the last payload; empty while none is known. */
    private fun regionChoices(): List<String> {
        // Filled only by a completed fetch, never from the cache, so until then the menu offers
        // just 不限.
        return remoteRegions.orEmpty()
    }

    private fun tabColor(active: Boolean): Int =
        ContextCompat.getColor(this, if (active) R.color.hao_jia else R.color.text_dark)

    /**
     * Truncates toward zero: 105dp at density 2.625 is 275.625, giving 275px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val EXTRA_GAME_ID = "game_id"
        private const val EXTRA_TITLE = "title"

        // Menu ids (which tab's menu is on screen).
        private const val MENU_REGION = "region"
        private const val MENU_SORT = "sort"
        private const val MENU_PRICE = "price"
        private const val MENU_FILTER = "filter"

        // Pass the title so a game missing from CatalogStore still gets a readable name.
        fun intent(context: Context, gameId: String, title: String): Intent =
            Intent(context, GoodsListActivity::class.java)
                .putExtra(EXTRA_GAME_ID, gameId)
                .putExtra(EXTRA_TITLE, title)
    }
}
