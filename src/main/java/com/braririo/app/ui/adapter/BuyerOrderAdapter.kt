/*
 * Lists a buyer's orders and shows the actions that fit each order's status. submit swaps in the
 * whole list. Each bind resolves the goods through CatalogStore, maps the order status to a label
 * and colour, and fills or clears the goods fields. It then shows at most one of cancel,
 * after-sale or buy-again. Every tap only forwards to a constructor callback, so the adapter never
 * changes an order itself.
 */
package com.braririo.app.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.braririo.app.R
import com.braririo.app.data.BuyerOrder
import com.braririo.app.data.CatalogStore
import com.braririo.app.data.OrderStore
import com.braririo.app.databinding.ItemBuyerOrderBinding
import com.braririo.app.ui.PzIcons

/** 买家订单列表 */
class BuyerOrderAdapter(
    private val onOpen: (BuyerOrder) -> Unit,
    private val onCopy: (String) -> Unit,
    private val onCancel: (BuyerOrder) -> Unit,
    private val onAfterSale: (BuyerOrder) -> Unit,
    private val onContact: () -> Unit,
    private val onBuyAgain: (String) -> Unit,
) : RecyclerView.Adapter<BuyerOrderAdapter.Holder>() {

    /**
     * Only submit fills this list, and each call replaces the previous contents.
     */
    private val items = mutableListOf<BuyerOrder>()

    class Holder(val binding: ItemBuyerOrderBinding) : RecyclerView.ViewHolder(binding.root)

    fun submit(next: List<BuyerOrder>) {
        items.clear()
        items.addAll(next)
        // Rebinds every row. A full refresh is the only update path here.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val b = ItemBuyerOrderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Holder(b)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val o = items[position]
        val ctx = holder.binding.root.context
        // This is null when the order's goods number is not in the catalog. The else branch below
        // handles that case.
        val goods = CatalogStore.goodsByNo(o.goodsNo)

        // The root tap opens the order. The copy and action buttons have their own listeners, so
        // their taps go to those callbacks.
        holder.binding.root.setOnClickListener { onOpen(o) }
        holder.binding.orderNo.text = ctx.getString(R.string.order_no, o.orderNo)
        holder.binding.copy.setOnClickListener { onCopy(o.orderNo) }

        // Pending and trading are matched explicitly. Any other status, including an unknown
        // value, falls through to the done label with gray09.
        val (statusRes, colorRes) = when (o.status) {
            OrderStore.STATUS_PENDING -> R.string.order_tab_pending to R.color.hao_jia
            OrderStore.STATUS_TRADING -> R.string.order_tab_trading to R.color.gray12
            else -> R.string.order_tab_done to R.color.gray09
        }
        holder.binding.status.setText(statusRes)
        holder.binding.status.setTextColor(ContextCompat.getColor(ctx, colorRes))

        if (goods != null) {
            PzIcons.bindGameName(holder.binding.cover, goods.gameName, cornerDp = 8f)
            holder.binding.title.text = goods.title
            holder.binding.meta.text = goods.metaLine()
            // The same formatted string is used for both price and fee, so the fee is not computed
            // separately here.
            val price = ctx.getString(R.string.hao_jia, goods.haoJia)
            holder.binding.price.text = price
            holder.binding.fee.text = price
        } else {
            // Every text field is cleared so a recycled holder cannot show another order's goods.
            holder.binding.title.setText(R.string.collection_gone)
            holder.binding.meta.text = ""
            holder.binding.price.text = ""
            holder.binding.fee.text = ""
        }

        // All three visibilities are set on every bind because holders are recycled. A status
        // outside the three constants hides all three buttons while the label still reads done.
        // For example, an unknown status shows "done" but no buy-again button.
        holder.binding.cancel.visibility = if (o.status == OrderStore.STATUS_PENDING) View.VISIBLE else View.GONE
        holder.binding.afterSale.visibility = if (o.status == OrderStore.STATUS_TRADING) View.VISIBLE else View.GONE
        holder.binding.buyAgain.visibility = if (o.status == OrderStore.STATUS_DONE) View.VISIBLE else View.GONE

        holder.binding.cancel.setOnClickListener { onCancel(o) }
        holder.binding.afterSale.setOnClickListener { onAfterSale(o) }
        // The contact button's visibility is never set here, so it follows the layout. The
        // callback receives nothing that identifies the tapped order.
        holder.binding.contact.setOnClickListener { onContact() }
        // Buy-again passes only the goods number, not the order.
        holder.binding.buyAgain.setOnClickListener { onBuyAgain(o.goodsNo) }
    }
}
