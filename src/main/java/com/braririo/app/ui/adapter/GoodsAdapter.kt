/*
 * Lists Goods cards in one of two layouts, small or big, chosen for the whole list by the big flag
 * rather than per item. Both submit and a change of big trigger a full rebind. getItemViewType
 * then reports the same type for every position, so onCreateViewHolder inflates the matching
 * binding and onBindViewHolder dispatches to SmallHolder or BigHolder. Both holders fill cover,
 * title, meta and heat from the item and route taps to onClick, but they show selling and trust
 * tags differently.
 */
package com.braririo.app.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.braririo.app.R
import com.braririo.app.data.Goods
import com.braririo.app.databinding.ItemGoodsBigBinding
import com.braririo.app.databinding.ItemGoodsBinding
import com.braririo.app.ui.KeepTickBubble
import com.braririo.app.ui.PzIcons

class GoodsAdapter(
    private val onClick: (Goods) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The adapter's own copy of the list, filled only by submit.
     */
    private val items = mutableListOf<Goods>()

    /** 大卡 true / 小卡 false，默认小卡 */
    var big: Boolean = false
        set(value) {
            // Setting the same value returns early and skips a rebind. A real change calls
            // notifyDataSetChanged, so every row is created again with the new view type.
            if (field == value) return
            field = value
            notifyDataSetChanged()
        }

    /**
     * Copies next into the adapter's own list, so later changes to the caller's list are not shown
     * until submit is called again.
     */
    fun submit(next: List<Goods>) {
        items.clear()
        items.addAll(next)
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int = if (big) TYPE_BIG else TYPE_SMALL

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_BIG) {
            BigHolder(ItemGoodsBigBinding.inflate(inflater, parent, false))
        } else {
            SmallHolder(ItemGoodsBinding.inflate(inflater, parent, false))
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val g = items[position]
        when (holder) {
            is SmallHolder -> holder.bind(g, onClick)
            is BigHolder -> holder.bind(g, onClick)
        }
    }

    // 小卡：封面 / 标题 / 售卖标签行 / meta / 浏览量+时间 / 信任标签 / 好价
    class SmallHolder(
        val binding: ItemGoodsBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: Goods, onClick: (Goods) -> Unit) {
            val ctx = binding.root.context
            PzIcons.bindGoodsCover(binding.cover, item, cornerDp = 10f)
            binding.title.text = item.title
            val chips = item.sellingChips()
            // Selling chips are joined into one text line with two spaces between them. An empty
            // list hides the row with GONE, so it takes no space.
            binding.kindRow.text = chips.joinToString("  ")
            binding.kindRow.visibility = if (chips.isEmpty()) View.GONE else View.VISIBLE
            // Runs after the row's text and visibility are already set for this item.
            KeepTickBubble.bindRow(binding.kindRow, item)
            binding.meta.text = item.metaLine()
            // heat_time is formatted with the published hint first and the heat count second, so
            // the resource's placeholders must follow that order.
            binding.heat.text = ctx.getString(R.string.heat_time, item.publishedHint, item.heat)
            val t = item.extraTrustTags()
            binding.tags.text = t.joinToString("  ")
            binding.tags.visibility = if (t.isEmpty()) View.GONE else View.VISIBLE
            // The small card wraps haoJia in the hao_jia format, while the big card sets the raw
            // value.
            binding.haoJia.text = ctx.getString(R.string.hao_jia, item.haoJia)
            binding.root.setOnClickListener { onClick(item) }
        }
    }

    // 大卡：封面 / 标题 / meta / 发布时间 / 好价 / 浏览量 / 标签
    class BigHolder(
        val binding: ItemGoodsBigBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: Goods, onClick: (Goods) -> Unit) {
            val ctx = binding.root.context
            // Only the big card passes topOnly = true: its cover sits on top. The small card keeps the default.
            PzIcons.bindGoodsCover(binding.cover, item, cornerDp = 10f, topOnly = true)
            binding.title.text = item.title
            binding.meta.text = item.metaLine()
            binding.time.text = item.publishedHint
            binding.haoJia.text = item.haoJia
            binding.heat.text = ctx.getString(R.string.heat, item.heat)
            // 售卖标签在前，信任标签在后
            binding.tags.removeAllViews()
            item.sellingChips().forEach { tag ->
                val chip = LayoutInflater.from(ctx)
                    .inflate(R.layout.item_kind_chip, binding.tags, false) as TextView
                chip.text = tag
                KeepTickBubble.bindChip(chip, item)
                binding.tags.addView(chip)
            }
            // Trust chips are added after all selling chips, so they always come last in the row.
            item.extraTrustTags().forEach { tag ->
                val chip = LayoutInflater.from(ctx)
                    .inflate(R.layout.item_trust_chip, binding.tags, false) as TextView
                chip.text = tag
                (chip.layoutParams as? LinearLayout.LayoutParams)?.marginEnd =
                    (4 * ctx.resources.displayMetrics.density).toInt()
                binding.tags.addView(chip)
            }
            binding.root.setOnClickListener { onClick(item) }
        }
    }

    companion object {
        /**
         * There is a single type per list state, since getItemViewType depends only on big.
         */
        private const val TYPE_SMALL = 0
        private const val TYPE_BIG = 1
    }
}
