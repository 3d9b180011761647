/*
 * Shows help tags as titles with at most the matching one highlighted, and passes a tapped tag to
 * onOpen. submit sets the list and the selected id together and rebinds everything. A tap does not
 * change the highlight by itself; it only changes after the caller submits a new selected id.
 */
package com.braririo.app.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.braririo.app.R
import com.braririo.app.data.HelpTag
import com.braririo.app.databinding.ItemHelpTagBinding

class HelpTagAdapter(
    private val onOpen: (HelpTag) -> Unit,
) : RecyclerView.Adapter<HelpTagAdapter.Holder>() {

    private val items = mutableListOf<HelpTag>()
    /**
     * Starts empty, so no tag is highlighted until submit passes an id that some tag matches.
     */
    private var selectedId: String = ""

    fun submit(next: List<HelpTag>, selected: String) {
        items.clear(); items.addAll(next); selectedId = selected; notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemHelpTagBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val tag = items[position]
        // Every bind sets both background and text color for the on and off cases, so a recycled
        // row never keeps the previous tag's highlight.
        val on = tag.id == selectedId
        holder.binding.title.text = tag.title
        holder.binding.title.setBackgroundResource(
            if (on) R.drawable.bg_help_tag_on else R.drawable.bg_help_tag_off
        )
        holder.binding.title.setTextColor(
            ContextCompat.getColor(
                holder.binding.root.context,
                if (on) R.color.hao_jia else R.color.text_medium
            )
        )
        holder.binding.root.setOnClickListener { onOpen(tag) }
    }

    class Holder(val binding: ItemHelpTagBinding) : RecyclerView.ViewHolder(binding.root)
}
