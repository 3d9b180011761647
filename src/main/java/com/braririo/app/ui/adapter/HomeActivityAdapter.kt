/*
 * Shows hot activity cards, each stretched to one page width once pageWidth has supplied it. Each
 * card shows a label, title, subtitle and a rounded cover colored from the item's hex accent.
 * submit and a new width both rebind all rows, and a tap passes the activity to onOpen.
 */
package com.braririo.app.ui.adapter

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.braririo.app.data.HotActivity
import com.braririo.app.databinding.ItemHomeActivityBinding

class HomeActivityAdapter(
    private val onOpen: (HotActivity) -> Unit,
) : RecyclerView.Adapter<HomeActivityAdapter.Holder>() {

    private val items = mutableListOf<HotActivity>()
    /**
     * A value of 0 means the width is not known yet, and rows then keep the params from the
     * inflated layout.
     */
    private var pageW = 0

    /** 设置页宽，每张卡按这个宽度铺满一页 */
    fun pageWidth(w: Int) {
        // Zero, negative and repeated widths are ignored, so only a real change triggers a full
        // rebind.
        if (w > 0 && w != pageW) {
            pageW = w
            notifyDataSetChanged()
        }
    }

    fun submit(next: List<HotActivity>) {
        items.clear()
        items.addAll(next)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemHomeActivityBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val a = items[position]
        // Replaces the row's layout params with the page width and full parent height on every
        // bind.
        if (pageW > 0) holder.itemView.layoutParams =
            RecyclerView.LayoutParams(pageW, RecyclerView.LayoutParams.MATCH_PARENT)
        holder.binding.label.text = a.label
        holder.binding.title.text = a.title
        holder.binding.sub.text = a.subtitle
        // The corner radius is 8dp in pixels, for example 8 * 2.0 = 16 px at density 2.
        val r = 8f * holder.itemView.resources.displayMetrics.density
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
        // accentHex must hold a valid color such as #RRGGBB.
        holder.binding.cover.background =
            GradientDrawable().apply { cornerRadius = r; setColor(Color.parseColor(a.accentHex)) }
        holder.itemView.setOnClickListener { onOpen(a) }
    }

    class Holder(val binding: ItemHomeActivityBinding) : RecyclerView.ViewHolder(binding.root)
}
