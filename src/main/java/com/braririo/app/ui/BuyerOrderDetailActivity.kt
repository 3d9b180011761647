/*
 * Shows one buyer order, looked up by the order number carried in the launching Intent. It first
 * paints from the local OrderStore, then asks OrderSync for the server copy and repaints when that
 * arrives. paint fills the views from the order and its catalog goods and decides which actions
 * each status shows. For pending orders, a Runnable on the main Handler redraws a payment
 * countdown each second while the page is resumed. onNewIntent reuses the same page for another
 * order number; a late server reply is applied only if its number still matches the current
 * Intent.
 */
package com.braririo.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Lifecycle

import com.braririo.app.R
import com.braririo.app.data.AfterSaleStore
import com.braririo.app.data.BuyerOrder
import com.braririo.app.data.CatalogStore
import com.braririo.app.data.OrderStore
import com.braririo.app.data.OrderSync
import com.braririo.app.data.SessionStore
import com.braririo.app.databinding.ActivityBuyerOrderDetailBinding

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 买家订单详情：
 *  · 商品封面 + 标题 + 描述行 + 豪币单价 + 订单编号(点击复制)
 *  · 更多：创建时间 / 支付状态
 *  · 待付款：付款倒计时 + 应付 + 取消/支付
 */
class BuyerOrderDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityBuyerOrderDetailBinding
    private lateinit var store: OrderStore
    private lateinit var session: SessionStore
    /**
     * Null until the cached or served order arrives; every click handler and paint step returns
     * early while it is null.
     */
    private var order: BuyerOrder? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Tracks whether the extra-details block is expanded; onNewIntent resets it to collapsed.
     */
    private var moreOpen = false

    /**
     * Redraws the countdown, then re-posts itself one second later, so it loops until
     * removeCallbacks(tick) is called in onPause, paint or onResume.
     */
    private val tick = object : Runnable {
        override fun run() {
            paintCountdown()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_buyer_order_detail)
        store = OrderStore(this)
        session = SessionStore(this)
        // A missing extra becomes an empty order number, which is passed to both the store lookup
        // and the server pull.
        val no = intent.getStringExtra(EXTRA_NO).orEmpty()

        bindClicks()
        // The cached copy is painted at once so the page is not blank while the server pull is in
        // flight.
        store.get(no)?.let { order = it; paint() }
        // 再向服务端取一次这单的最新状态
        OrderSync.pullOne(store, session, no) { o ->
            // A reply for an order that onNewIntent has since replaced is dropped.
            if (isFinishing || no != intent.getStringExtra(EXTRA_NO).orEmpty()) return@pullOne
            // An empty server reply closes the page only when no cached order was painted;
            // otherwise the cached view stays as it is.
            if (o == null) {
                if (order == null) {
                    Toast.makeText(this, R.string.order_missing, Toast.LENGTH_SHORT).show()
                    finish()
                }
                return@pullOne
            }
            order = o
            paint()
        }
    }

    /** 带着新的订单号重入时刷新页面 */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val no = intent.getStringExtra(EXTRA_NO).orEmpty()
        moreOpen = false
        binding.moreBlock.visibility = View.GONE
        binding.more.setText(R.string.order_more)
        // Unlike onCreate, the new number's cached order is assigned even when it is null.
        order = store.get(no)
        paint()
        OrderSync.pullOne(store, session, no) { o ->
            if (isFinishing || no != this@BuyerOrderDetailActivity.intent.getStringExtra(EXTRA_NO).orEmpty()) return@pullOne
            if (o == null) {
                // Neither a cached nor a served order: the page closes, as it does from onCreate.
                Toast.makeText(this, R.string.order_missing, Toast.LENGTH_SHORT).show()
                finish()
                return@pullOne
            }
            order = o
            paint()
        }
    }

    override fun onResume() {
        super.onResume()
        // Only pending orders need the countdown loop; other statuses draw no timer.
        if (order?.status == OrderStore.STATUS_PENDING) {
            // Any earlier tick is removed before posting again, to keep a single one-second loop.
            handler.removeCallbacks(tick)
            handler.post(tick)
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the loop so the countdown never runs while the page is not in front.
        handler.removeCallbacks(tick)
    }

    private fun bindClicks() {
        binding.back.setOnClickListener { finish() }
        binding.orderNo.setOnClickListener {
            // Copies the full order number as plain text, with "order" as the clip label.
            val o = order ?: return@setOnClickListener
            (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("order", o.orderNo))
            Toast.makeText(this, R.string.goods_copied, Toast.LENGTH_SHORT).show()
        }
        binding.more.setOnClickListener {
            // Each tap flips the block between shown and hidden and swaps the button text to
            // match.
            moreOpen = !moreOpen
            binding.moreBlock.visibility = if (moreOpen) View.VISIBLE else View.GONE
            binding.more.setText(if (moreOpen) R.string.collapse else R.string.order_more)
        }
        binding.contact.setOnClickListener { startActivity(ContactActivity.intent(this)) }
        // 这一单若是留在手机上的草稿，取消就真删掉；真订单的取消要去找客服
        binding.cancel.setOnClickListener {
            val o = order ?: return@setOnClickListener
            // Only an order that OrderStore counts as a local draft is removed here; any other
            // order is sent to the contact page instead.
            if (OrderStore.isLocalDraft(o.orderNo)) {
                store.cancel(o.orderNo)
                Toast.makeText(this, R.string.order_cancelled, Toast.LENGTH_SHORT).show()
                finish()
            } else {
                startActivity(ContactActivity.intent(this))
            }
        }
        binding.pay.setOnClickListener {
            // 仅提示，未接入支付
            Toast.makeText(this, R.string.order_submit_toast, Toast.LENGTH_SHORT).show()
        }
        binding.afterSale.setOnClickListener {
            val o = order ?: return@setOnClickListener
            // Records the order with AfterSaleStore before opening the after-sale page.
            AfterSaleStore(this).add(o)
            startActivity(AfterSaleActivity.intent(this))
        }
    }

    private fun paint() {
        val o = order ?: return
        // If the goods number is no longer in the catalog, the fallback branch shows a gone
        // message and blanks the meta and both price fields.
        CatalogStore.goodsByNo(o.goodsNo)?.let { g ->
            // 封面用游戏图标
            PzIcons.bindGameName(binding.cover, g.gameName, 8f)
            binding.title.text = g.title
            binding.meta.text = g.metaLine()
            // One formatted hao-jia string fills both the unit price and the amount due, so the
            // two always match.
            val hao = getString(R.string.hao_jia, g.haoJia)
            binding.haoJia.text = hao
            binding.needPay.text = hao
        } ?: run {
            binding.title.setText(R.string.collection_gone)
            binding.meta.text = ""
            binding.haoJia.text = ""
            binding.needPay.text = ""
        }
        binding.orderNo.text = o.orderNo
        binding.created.text = TIME.format(Date(o.createdAt))

        val pending = o.status == OrderStore.STATUS_PENDING
        val done = o.status == OrderStore.STATUS_DONE
        binding.payStatus.setText(
            when (o.status) {
                OrderStore.STATUS_PENDING -> R.string.order_keep_pay
                OrderStore.STATUS_TRADING -> R.string.order_tab_trading
                else -> R.string.order_tab_done
            }
        )
        binding.countdownRow.visibility = if (pending) View.VISIBLE else View.GONE
        binding.needPayRow.visibility = if (pending) View.VISIBLE else View.GONE
        binding.cancel.visibility = if (pending) View.VISIBLE else View.GONE
        binding.pay.visibility = if (pending) View.VISIBLE else View.GONE
        // 已完成的订单不显示联系客服
        binding.contact.visibility = if (done) View.GONE else View.VISIBLE
        // 待付款的订单不能申请售后
        binding.afterSale.visibility = if (pending) View.GONE else View.VISIBLE

        // Clear any pending tick first, so repeated paints never leave two loops updating the
        // countdown. The loop runs only while the page is resumed; onResume starts it otherwise.
        handler.removeCallbacks(tick)
        // When pending but not yet resumed, nothing is posted and onResume starts the loop later;
        // for other statuses paintCountdown returns at once.
        if (pending && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) handler.post(tick) else paintCountdown()
    }

    private fun paintCountdown() {
        val o = order ?: return
        if (o.status != OrderStore.STATUS_PENDING) return
        val now = System.currentTimeMillis()
        // 剩余秒数按付款时限循环计算
        val left = ((PAY_WINDOW - (now - o.createdAt).coerceAtLeast(0L) % PAY_WINDOW) / 1000).toInt()
        // Minutes and seconds are zero-padded to two digits, with a space on each side.
        binding.countdown.text = String.format(Locale.CHINA, " %02d:%02d ", left / 60, left % 60)
    }

    companion object {
        private const val EXTRA_NO = "order_no"
        /**
         * Payment window of fifteen minutes, in milliseconds (900 000).
         */
        private const val PAY_WINDOW = 15 * 60_000L
        private val TIME = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        /**
         * Builds the launch Intent; the order number is the only extra this page reads.
         */
        fun intent(context: Context, orderNo: String): Intent =
            Intent(context, BuyerOrderDetailActivity::class.java).putExtra(EXTRA_NO, orderNo)
    }
}
