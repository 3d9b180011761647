/*
 * Shows search hits as rows with an icon, a title and an optional catalogue line, and calls
 * onClick with the tapped hit. submit swaps in the whole list and redraws all rows.
 */
package com.braririo.app.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.braririo.app.data.SearchHit
import com.braririo.app.databinding.ItemSearchResultBinding
import com.braririo.app.ui.PzIcons

class SearchResultAdapter(
    private val onClick: (SearchHit) -> Unit
) : RecyclerView.Adapter<SearchResultAdapter.Holder>() {

    private val items = mutableListOf<SearchHit>()

    fun submit(next: List<SearchHit>) {
        items.clear()
        items.addAll(next)
        notifyDataSetChanged()
    }

    class Holder(val binding: ItemSearchResultBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemSearchResultBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Holder(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val hit = items[position]

        // The URL and the resource id are both passed on; this adapter does not choose between
        // them.
        PzIcons.bindHit(holder.binding.icon, hit.iconUrl, hit.iconRes)

        holder.binding.name.text = hit.title

        val catalogue = hit.catalogue
        // A null or empty catalogue hides the line, and orEmpty still sets the text so a reused
        // row keeps no old catalogue.
        holder.binding.catalogue.visibility = if (catalogue.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.binding.catalogue.text = catalogue.orEmpty()

        // The listener captures this hit, replacing the one from the row's previous binding.
        holder.binding.root.setOnClickListener { onClick(hit) }
    }
}
