/*
 * Lists after-sale tickets from AfterSaleStore, filtered by the selected status tab and by a
 * search query. The query is matched against the goods number, the order number or the catalog
 * title of the goods. render reads the store again on each call and runs on create, resume, a tab
 * click, the search button and the keyboard search action. It also restyles the tab views that
 * bindTabs stored in tabViews. Tapping a ticket opens the buyer order detail for that ticket's
 * order.
 */
package com.braririo.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import com.braririo.app.R
import com.braririo.app.data.AfterSaleStore
import com.braririo.app.data.CatalogStore
import com.braririo.app.databinding.ActivityAfterSaleBinding
import com.braririo.app.ui.adapter.AfterSaleAdapter

/** Filters the local after-sale store by status, order, or product. */
class AfterSaleActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAfterSaleBinding
    private lateinit var store: AfterSaleStore
    /**
     * Holds either TAB_ALL or a store status value, and is compared directly against
     * ticket.status.
     */
    private var tab = TAB_ALL
    /**
     * Keyed by the same values as tab, so render can find the selected view. A LinkedHashMap keeps
     * the tabs in the order they were added.
     */
    private val tabViews = LinkedHashMap<String, View>()

    private val adapter = AfterSaleAdapter { ticket ->
        startActivity(BuyerOrderDetailActivity.intent(this, ticket.orderNo))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_after_sale)
        store = AfterSaleStore(this)
        binding.back.setOnClickListener { finish() }

        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter

        bindTabs()
        binding.search.setOnClickListener { render() }
        binding.input.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) {
                // Consumes only the keyboard search action. Returning false for any other action
                // lets the system handle it.
                render(); true
            } else false
        }
        render()
    }

    override fun onResume() {
        super.onResume()
        // Rendering again on resume shows tickets that changed while another screen was open. On
        // first launch this means render runs both after onCreate and here.
        render()
    }

    private fun bindTabs() {
        // Clearing both the views and the map lets bindTabs run again without duplicating tabs.
        binding.tabs.removeAllViews()
        tabViews.clear()
        listOf(
            TAB_ALL to R.string.after_sale_tab_all,
            AfterSaleStore.STATUS_ING to R.string.after_sale_tab_ing,
            AfterSaleStore.STATUS_DONE to R.string.after_sale_tab_done,
        ).forEach { (key, res) ->
            val v = layoutInflater.inflate(R.layout.item_order_tab, binding.tabs, false)
            v.findViewById<TextView>(R.id.name).setText(res)
            v.setOnClickListener { tab = key; render() }
            tabViews[key] = v
            binding.tabs.addView(v)
        }
    }

    private fun render() {
        // Null text becomes an empty query, and surrounding spaces are trimmed, so a query of only
        // spaces matches everything.
        val query = binding.input.text?.toString().orEmpty().trim()
        val filtered = store.list().filter { ticket ->
            val goods = CatalogStore.goodsByNo(ticket.goodsNo)
            val statusOk = tab == TAB_ALL || ticket.status == tab
            // All matches ignore case. For example, "ab" matches order "XAB12". Goods missing from
            // the catalog give an empty title, which matches only through the number fields.
            statusOk && (
                query.isEmpty() ||
                    ticket.goodsNo.contains(query, true) ||
                    ticket.orderNo.contains(query, true) ||
                    goods?.title.orEmpty().contains(query, true)
                )
        }
        adapter.submit(filtered)
        binding.empty.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        // Exactly one of the list and the empty message is visible, depending on whether any
        // ticket passed the filter.
        binding.list.visibility = if (filtered.isEmpty()) View.GONE else View.VISIBLE

        tabViews.forEach { (key, view) ->
            val selected = key == tab
            view.findViewById<TextView>(R.id.name).setTextColor(
                ContextCompat.getColor(this, if (selected) R.color.gray12 else R.color.gray09),
            )
            // INVISIBLE keeps the underline's space in the layout, so tab heights do not change
            // when the selection moves.
            view.findViewById<View>(R.id.line).visibility =
                if (selected) View.VISIBLE else View.INVISIBLE
        }
    }

    companion object {
        /** Tab key that shows tickets of every status. */
        const val TAB_ALL = "all"

        fun intent(context: Context): Intent = Intent(context, AfterSaleActivity::class.java)
    }
}
