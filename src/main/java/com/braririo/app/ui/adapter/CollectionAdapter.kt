/*
 * Lists favourites and supports an edit mode for multi-select. The selection is a set of goods
 * numbers kept apart from the rows, so it survives submit for any goods number still present.
 * Turning editing off empties it. Each bind draws the check state, cover, title, price and tag
 * chips, or a placeholder title when the goods is null. A row tap calls onToggle while editing and
 * onOpen otherwise, and toggle flips one goods number in the selection.
 */
package com.braririo.app.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.braririo.app.R
import com.braririo.app.databinding.ItemCollectionBinding
import com.braririo.app.ui.KeepTickBubble
import com.braririo.app.ui.PzIcons
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 收藏列表 */
class CollectionAdapter(
    private val onOpen: (FavRow) -> Unit,
    private val onToggle: (FavRow) -> Unit,
    private val onCopy: (String) -> Unit,
) : RecyclerView.Adapter<CollectionAdapter.Holder>() {

    private val items = mutableListOf<FavRow>()
    /**
     * Keyed by goods number rather than position. Two rows with the same goods number share one
     * entry, so selected.size counts them once.
     */
    private val selected = mutableSetOf<String>()

    /**
     * Entering edit mode keeps any existing selection, and leaving it clears the selection. Either
     * way every row is rebound so the check icons appear or disappear.
     */
    var editing: Boolean = false
        set(value) {
            field = value
            if (!value) selected.clear()
            notifyDataSetChanged()
        }

    class Holder(val binding: ItemCollectionBinding) : RecyclerView.ViewHolder(binding.root)

    fun submit(next: List<FavRow>) {
        items.clear()
        items.addAll(next)
        /**
         * Drops selections whose goods number is not in the new list. For example, selected {A, B}
         * with next rows A and C leaves {A}.
         */
        selected.retainAll(next.map { it.entry.goodsNo }.toSet())
        notifyDataSetChanged()
    }

    /**
     * Returns a copy, so callers cannot change the adapter's selection through it.
     */
    fun selectedNos(): Set<String> = selected.toSet()

    /**
     * An empty list gives false. With 3 rows and 3 distinct selected numbers the result is true.
     */
    fun allSelected(): Boolean = items.isNotEmpty() && selected.size == items.size

    fun selectAll(on: Boolean) {
        selected.clear()
        if (on) items.forEach { selected.add(it.entry.goodsNo) }
        notifyDataSetChanged()
    }

    /**
     * getOrNull returns null for an out-of-range position instead of throwing.
     */
    fun rowAt(position: Int): FavRow? = items.getOrNull(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val b = ItemCollectionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Holder(b)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = items[position]
        val ctx = holder.binding.root.context
        val goods = row.goods
        holder.binding.goodsNo.text = row.entry.goodsNo
        // An atMillis of 0 or less shows no time. Other values are formatted in the device's
        // default time zone.
        holder.binding.favAt.text = if (row.entry.atMillis > 0) {
            TIME.format(Date(row.entry.atMillis))
        } else {
            ""
        }
        holder.binding.check.visibility = if (editing) View.VISIBLE else View.GONE
        holder.binding.check.setImageResource(
            if (selected.contains(row.entry.goodsNo)) R.drawable.ic_check_on else R.drawable.ic_check,
        )

        // Chips from the holder's previous row are removed first. Otherwise they would pile up on
        // recycled views.
        holder.binding.tags.removeAllViews()
        if (goods == null) {
            // With no goods, stale picks the gone text and any other case picks the unloaded text.
            holder.binding.title.text =
                ctx.getString(if (row.stale) R.string.collection_gone else R.string.collection_unloaded)
            holder.binding.meta.text = ""
            holder.binding.haoJia.text = ""
            // The cover is cleared so a recycled row does not keep the old image.
            holder.binding.cover.setImageDrawable(null)
        } else {
            PzIcons.bindGameName(holder.binding.cover, goods.gameName, cornerDp = 4f)
            holder.binding.title.text = goods.title
            holder.binding.meta.text = goods.metaLine()
            holder.binding.haoJia.text = ctx.getString(R.string.hao_jia, goods.haoJia)
            // Chips are inflated fresh on every bind. Selling chips come first, then trust tags.
            goods.sellingChips().forEach { chip ->
                val v = LayoutInflater.from(ctx).inflate(R.layout.item_kind_chip, holder.binding.tags, false) as TextView
                v.text = chip
                KeepTickBubble.bindChip(v, goods)
                holder.binding.tags.addView(v)
            }
            goods.extraTrustTags().forEach { label ->
                val v = LayoutInflater.from(ctx).inflate(R.layout.item_trust_chip, holder.binding.tags, false) as TextView
                v.text = label
                holder.binding.tags.addView(v)
            }
        }

        holder.binding.copy.setOnClickListener { onCopy(row.entry.goodsNo) }
        holder.binding.root.setOnClickListener {
            // editing is read at tap time, so the tap follows the current mode.
            if (editing) onToggle(row) else onOpen(row)
        }
    }

    fun toggle(row: FavRow) {
        // add returns false when the number is already present, so the remove runs only then. One
        // call flips membership, and every row is redrawn.
        if (!selected.add(row.entry.goodsNo)) selected.remove(row.entry.goodsNo)
        notifyDataSetChanged()
    }

    companion object {
        /**
         * The pattern has no year. This single formatter is shared by all adapter instances and is
         * used only from onBindViewHolder.
         */
        private val TIME = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
    }
}
