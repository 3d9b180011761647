/*
 * Shows a ranked list of games, one row per DealRank, with a medal or a rank number, the game
 * icon, its name and a count. submit replaces the whole list, and tapping a row calls onOpen with
 * that rank.
 */
package com.braririo.app.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.braririo.app.R
import com.braririo.app.data.DealRank
import com.braririo.app.databinding.ItemYesterdayDealBinding
import com.braririo.app.ui.PzIcons

class YesterdayDealAdapter(
    private val onOpen: (DealRank) -> Unit
) : RecyclerView.Adapter<YesterdayDealAdapter.Holder>() {

    private val items = mutableListOf<DealRank>()

    fun submit(next: List<DealRank>) {
        items.clear()
        items.addAll(next)
        notifyDataSetChanged()
    }

    class Holder(val binding: ItemYesterdayDealBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemYesterdayDealBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Holder(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val rank = items[position]
        // Top three ranks show a medal image; the rest show the plain number.
        val medal = when (rank.rank) {
            1 -> R.drawable.img_deal_1
            2 -> R.drawable.img_deal_2
            3 -> R.drawable.img_deal_3
            else -> 0
        }
        // 0 serves as "no medal" because Android never assigns 0 as a resource id; both views are
        // set on each bind because rows are reused.
        if (medal != 0) {
            holder.binding.medal.visibility = View.VISIBLE
            holder.binding.rank.visibility = View.GONE
            holder.binding.medal.setImageResource(medal)
        } else {
            holder.binding.medal.visibility = View.GONE
            holder.binding.rank.visibility = View.VISIBLE
            holder.binding.rank.text = rank.rank.toString()
        }
        PzIcons.bindGame(holder.binding.icon, rank.game, 16f)
        holder.binding.name.text = rank.game.name
        // The count is shown as is, with no cap.
        holder.binding.count.text = rank.count.toString()
        // The listener captures this row's rank and replaces the one from the previous binding.
        holder.binding.root.setOnClickListener { onOpen(rank) }
    }
}
