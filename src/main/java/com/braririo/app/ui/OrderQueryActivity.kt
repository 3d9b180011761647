/*
 * Screen that looks up a buyer order by number and opens its detail page. The typed number and the
 * contact field's text are passed to OrderSync.query together with the local OrderStore and
 * SessionStore. The callback either shows a not-found toast or opens BuyerOrderDetailActivity for
 * the returned order. The querying flag is set before the call and cleared in the callback, so
 * only one lookup runs at a time.
 */
package com.braririo.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.braririo.app.R
import com.braririo.app.data.OrderStore
import com.braririo.app.data.OrderSync
import com.braririo.app.data.SessionStore
import com.braririo.app.databinding.ActivityOrderQueryBinding

/**
 * 订单查询。
 *
 * 按输入的订单号（可附带联系信息）走云端查询，查到后打开订单详情。
 */
class OrderQueryActivity : AppCompatActivity() {

    private lateinit var binding: ActivityOrderQueryBinding
    private lateinit var store: OrderStore
    private lateinit var session: SessionStore

    /**
     * Mirrors whether the contact field is shown. It starts false, so the first toggle tap sets it
     * true and makes the field VISIBLE.
     */
    private var contactOpen = false
    /**
     * Set while a lookup is in flight. submit returns early while it is true, so repeated taps or
     * IME actions start no second query.
     */
    private var querying = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_order_query)

        store = OrderStore(this)
        session = SessionStore(this)

        binding.back.setOnClickListener { finish() }

        binding.search.setOnClickListener { submit() }
        // Only the keyboard's search action submits and consumes the event. Any other action
        // returns false, so the default handling still runs.
        binding.input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                submit()
                true
            } else {
                false
            }
        }

        binding.contactToggle.setOnClickListener {
            contactOpen = !contactOpen
            binding.contact.visibility = if (contactOpen) View.VISIBLE else View.GONE
        }

        binding.mine.setOnClickListener {
            startActivity(BuyerOrderActivity.intent(this))
        }
    }

    private fun submit() {
        if (querying) return
        // A null text becomes "", and input made only of spaces counts as empty and gets the
        // need-number toast.
        val query = binding.input.text?.toString().orEmpty().trim()
        if (query.isEmpty()) {
            Toast.makeText(this, R.string.order_query_need_no, Toast.LENGTH_SHORT).show()
            return
        }
        querying = true
        // The contact text is not trimmed. It is sent even when the field is hidden, so text typed
        // before hiding still goes along.
        val contact = binding.contact.text?.toString().orEmpty()
        OrderSync.query(store, session, query, contact) { order ->
            querying = false
            // querying is cleared before this check, so the flag never stays set when the screen
            // is closing.
            if (isFinishing) return@query
            if (order == null) {
                Toast.makeText(this, R.string.order_query_miss, Toast.LENGTH_SHORT).show()
                return@query
            }
            // Only the order number is put into the detail screen's intent.
            startActivity(BuyerOrderDetailActivity.intent(this, order.orderNo))
        }
    }

    companion object {
        fun intent(context: Context): Intent =
            Intent(context, OrderQueryActivity::class.java)
    }
}
