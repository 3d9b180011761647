/*
 * Shows the buyer's orders as cards, filtered by a status tab and a search keyword, and routes
 * each card action to another screen. onCreate wires the views and adapter, takes the starting tab
 * from the launch intent, builds the tabs and renders. The shared state is `tab`, the selected
 * key, and `tabViews`, filled by bindTabs and read by render for highlighting. render rereads
 * `store.list()` on every call, so each refresh reflects the stored orders. onResume renders at
 * once and again when the remote pull completes.
 */
package com.braririo.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import com.braririo.app.R
import com.braririo.app.data.AfterSaleStore
import com.braririo.app.data.CatalogStore
import com.braririo.app.data.OrderStore
import com.braririo.app.data.OrderSync
import com.braririo.app.data.SessionStore
import com.braririo.app.databinding.ActivityBuyerOrderBinding
import com.braririo.app.ui.adapter.BuyerOrderAdapter

/**
 * 我的订单（买家订单列表）：顶部搜索框 + 按状态分类的 4 个页签（全部/待处理/交易中/已成交）+ 订单卡片列表。
 * 本地草稿订单可直接取消，其余订单的取消转到联系客服；售后会先登记订单再进入售后管理（[AfterSaleActivity]）。
 */
class BuyerOrderActivity : AppCompatActivity() {

    private lateinit var binding: ActivityBuyerOrderBinding
    private lateinit var store: OrderStore
    private lateinit var session: SessionStore
    /**
     * Holds TAB_ALL or one of the OrderStore status constants; render compares it directly with
     * `order.status`.
     */
    private var tab: String = TAB_ALL
    /**
     * The insertion-ordered map pairs each tab key with its view, so render can recolour tabs
     * without searching the layout.
     */
    private val tabViews = linkedMapOf<String, View>()

    /**
     * Built when the activity is constructed, but its lambdas run only on taps, after onCreate has
     * set `store`.
     */
    private val adapter = BuyerOrderAdapter(
        onOpen = { order -> startActivity(BuyerOrderDetailActivity.intent(this, order.orderNo)) },
        onCopy = { no ->
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("order", no))
            Toast.makeText(this, R.string.goods_copied, Toast.LENGTH_SHORT).show()
        },
        onCancel = { order ->
            if (OrderStore.isLocalDraft(order.orderNo)) {
                // Only local drafts are cancelled here; render then rereads the store so the
                // cancelled order's new state shows.
                store.cancel(order.orderNo)
                Toast.makeText(this, R.string.order_cancelled, Toast.LENGTH_SHORT).show()
                render()
            } else {
                // Orders that are not local drafts cannot be cancelled from this screen; the user
                // is sent to the contact screen.
                startActivity(ContactActivity.intent(this))
            }
        },
        onAfterSale = { order ->
            AfterSaleStore(this).add(order)
            startActivity(AfterSaleActivity.intent(this))
        },
        onContact = { startActivity(ContactActivity.intent(this)) },
        onBuyAgain = { goodsNo -> startActivity(GoodsDetailActivity.intent(this, goodsNo)) }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_buyer_order)
        store = OrderStore(this)
        session = SessionStore(this)

        // 入口若携带 tab 参数则直接定位到对应标签（如「全部」→ TAB_ALL）
        tab = intent.getStringExtra(EXTRA_TAB) ?: TAB_ALL
        binding.back.setOnClickListener { finish() }
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter

        // Runs before the first render so `tabViews` is filled and the selected tab gets
        // highlighted.
        bindTabs()
        binding.search.setOnClickListener { render() }
        binding.input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { render(); true } else false
        }
        render()
    }

    override fun onResume() {
        super.onResume()
        // Shows the stored orders immediately; the pull callback renders again unless the activity
        // is finishing.
        render()
        // 拉取远端订单合并到本地后刷新列表
        OrderSync.pull(store, session) { if (!isFinishing) render() }
    }

    /** 绘制顶部 4 个订单状态页签，点击页签切换当前筛选状态。 */
    private fun bindTabs() {
        // Clearing first keeps a repeat call from adding duplicate tabs.
        binding.tabs.removeAllViews()
        tabViews.clear()
        val defs = listOf(
            TAB_ALL to R.string.order_tab_all,
            OrderStore.STATUS_PENDING to R.string.order_tab_pending,
            OrderStore.STATUS_TRADING to R.string.order_tab_trading,
            OrderStore.STATUS_DONE to R.string.order_tab_done
        )
        defs.forEach { (key, res) ->
            val view = layoutInflater.inflate(R.layout.item_order_tab, binding.tabs, false)
            view.findViewById<TextView>(R.id.name).setText(res)
            // A tap only changes the filter key; render applies it with the current keyword.
            view.setOnClickListener { tab = key; render() }
            tabViews[key] = view
            binding.tabs.addView(view)
        }
    }

    private fun render() {
        // A null or blank input becomes an empty keyword, which matches every order.
        val kw = binding.input.text?.toString().orEmpty().trim()
        val list = store.list().filter { order ->
            val goods = CatalogStore.goodsByNo(order.goodsNo)
            // For example, with the pending tab selected, an order whose status is trading is
            // dropped.
            val tabHit = tab == TAB_ALL || order.status == tab
            // Matching ignores case, so the keyword "ab" matches order number "XAB1"; a goods
            // number absent from the catalog contributes empty title and game name.
            val kwHit = kw.isEmpty() ||
                order.orderNo.contains(kw, true) ||
                order.goodsNo.contains(kw, true) ||
                (goods?.title.orEmpty()).contains(kw, true) ||
                (goods?.gameName.orEmpty()).contains(kw, true)
            tabHit && kwHit
        }
        adapter.submit(list)
        // The empty view and the list are toggled together, so exactly one is visible.
        binding.empty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        binding.list.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE

        // 高亮当前页签
        tabViews.forEach { (key, view) ->
            val selected = key == tab
            view.findViewById<TextView>(R.id.name).setTextColor(
                ContextCompat.getColor(this, if (selected) R.color.gray12 else R.color.gray09)
            )
            // INVISIBLE keeps the underline's space, so tabs do not shift when the selection
            // changes.
            view.findViewById<View>(R.id.line).visibility =
                if (selected) View.VISIBLE else View.INVISIBLE
        }
    }

    companion object {
        private const val EXTRA_TAB = "tab"
        const val TAB_ALL = "all"
        /**
         * Without a tab argument the screen opens on the all-orders tab.
         */
        fun intent(context: Context, tab: String = TAB_ALL): Intent =
            Intent(context, BuyerOrderActivity::class.java).putExtra(EXTRA_TAB, tab)
    }
}
