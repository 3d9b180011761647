/*
 * Lists help FAQ entries as numbered titles and passes the tapped entry to onOpen. submit replaces
 * the held list and rebinds every row.
 */
package com.braririo.app.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.braririo.app.R
import com.braririo.app.data.HelpFaq
import com.braririo.app.databinding.ItemHelpFaqBinding

class HelpFaqAdapter(
    private val onOpen: (HelpFaq) -> Unit,
) : RecyclerView.Adapter<HelpFaqAdapter.Holder>() {

    private val items = mutableListOf<HelpFaq>()

    fun submit(next: List<HelpFaq>) {
        items.clear(); items.addAll(next); notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemHelpFaqBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val faq = items[position]
        val ctx = holder.binding.root.context
        // The number is 1-based from the adapter position, so the first row is formatted with 1.
        // It follows list order and is recomputed on each full rebind, not stored on the FAQ.
        holder.binding.number.text = ctx.getString(R.string.help_faq_num, position + 1)
        holder.binding.title.text = faq.title
        holder.binding.root.setOnClickListener { onOpen(faq) }
    }

    class Holder(val binding: ItemHelpFaqBinding) : RecyclerView.ViewHolder(binding.root)
}
