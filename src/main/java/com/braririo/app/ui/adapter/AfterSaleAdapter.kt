/*
 * Shows after-sale tickets as tappable cards. submit replaces the whole list and redraws it. Each
 * bind looks up the ticket's goods in CatalogStore by goods number, then fills the card from that
 * goods, or uses a placeholder title when the lookup returns null. The status label and its colour
 * come only from whether the ticket is in progress, and a tap passes the ticket to onOpen.
 */
package com.braririo.app.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.braririo.app.R
import com.braririo.app.data.AfterSaleStore
import com.braririo.app.data.AfterSaleTicket
import com.braririo.app.data.CatalogStore
import com.braririo.app.databinding.ItemAfterSaleBinding
import com.braririo.app.ui.PzIcons

/** 售后列表卡。 */
class AfterSaleAdapter(
    private val onOpen: (AfterSaleTicket) -> Unit,
) : RecyclerView.Adapter<AfterSaleAdapter.Holder>() {

    /**
     * The adapter keeps its own copy of the tickets. Because submit copies the elements in, later
     * changes to the caller's list do not show up here.
     */
    private val items = mutableListOf<AfterSaleTicket>()

    class Holder(val binding: ItemAfterSaleBinding) : RecyclerView.ViewHolder(binding.root)

    fun submit(next: List<AfterSaleTicket>) {
        items.clear()
        items.addAll(next)
        // There is no diffing, so every submit rebinds all visible cards, even when only one
        // ticket changed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val b = ItemAfterSaleBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Holder(b)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val t = items[position]
        val ctx = holder.binding.root.context
        // The lookup runs on every bind, so a card shows the catalog as it is at bind time. A null
        // result for an unknown goods number takes the else branch below.
        val goods = CatalogStore.goodsByNo(t.goodsNo)
        holder.binding.goodsNo.text = ctx.getString(R.string.after_sale_goods_no, t.goodsNo)
        // Only STATUS_ING counts as in progress. Every other status value gets the done label and
        // gray09.
        val ing = t.status == AfterSaleStore.STATUS_ING
        holder.binding.status.setText(if (ing) R.string.after_sale_tab_ing else R.string.after_sale_tab_done)
        holder.binding.status.setTextColor(
            ContextCompat.getColor(ctx, if (ing) R.color.catalogue else R.color.gray09),
        )
        if (goods != null) {
            PzIcons.bindGameName(holder.binding.cover, goods.gameName, cornerDp = 8f)
            holder.binding.title.text = goods.title
            holder.binding.meta.text = goods.metaLine()
            holder.binding.haoJia.text = ctx.getString(R.string.hao_jia, goods.haoJia)
        } else {
            // Holders are recycled, so meta and price are blanked here. Otherwise a reused card
            // would keep the previous ticket's text.
            holder.binding.title.setText(R.string.collection_gone)
            holder.binding.meta.text = ""
            holder.binding.haoJia.text = ""
        }
        // The listener is set again on every bind, so the lambda captures this position's ticket
        // rather than the one a recycled holder showed before.
        holder.binding.root.setOnClickListener { onOpen(t) }
    }
}
