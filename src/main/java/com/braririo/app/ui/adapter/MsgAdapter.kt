/*
 * Shows a list of conversations with two row layouts, chosen per item by its notice flag. submit
 * replaces the whole list and redraws every row. getItemViewType picks the type,
 * onCreateViewHolder inflates the matching binding, and onBindViewHolder hands the item to that
 * holder's bind. Both holders send a row tap to onOpen with the conversation bound to that row.
 */
package com.braririo.app.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.braririo.app.R
import com.braririo.app.data.Conversation
import com.braririo.app.databinding.ItemMsgBinding
import com.braririo.app.databinding.ItemMsgNoticeBinding
import com.braririo.app.ui.PzIcons

class MsgAdapter(
    private val onOpen: (Conversation) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_NOTICE = 1
        private const val TYPE_CHAT = 0
    }

    /**
     * Only submit changes this list, and it always follows the change with notifyDataSetChanged,
     * so the positions RecyclerView asks for stay within its size.
     */
    private val items = mutableListOf<Conversation>()

    /**
     * The elements are copied into the adapter's own list, so later changes to the caller's list
     * do not show until submit is called again; an empty list clears all rows.
     */
    fun submit(src: List<Conversation>) {
        items.clear()
        items.addAll(src)
        notifyDataSetChanged()
    }

    /**
     * RecyclerView reuses a holder only for items of the same view type, so a ChatHolder never
     * receives a notice item.
     */
    override fun getItemViewType(position: Int): Int =
        if (items[position].notice) TYPE_NOTICE else TYPE_CHAT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_NOTICE) {
            NoticeHolder(ItemMsgNoticeBinding.inflate(inflater, parent, false))
        } else {
            ChatHolder(ItemMsgBinding.inflate(inflater, parent, false))
        }
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // The holder class matches the view type created in onCreateViewHolder, so each branch
        // only sees its own kind of item.
        if (holder is ChatHolder) {
            holder.bind(item, onOpen)
        } else if (holder is NoticeHolder) {
            holder.bind(item, onOpen)
        }
    }

    class ChatHolder(val binding: ItemMsgBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: Conversation, onOpen: (Conversation) -> Unit) {
            binding.name.text = item.name
            binding.preview.text = item.preview
            binding.time.text = item.timeHint

            // Each optional view is set both ways on every bind because holders are reused, and a
            // previous item's visibility would otherwise remain.
            binding.privateTag.visibility = if (item.privateTag) View.VISIBLE else View.GONE

            if (item.label.isNullOrEmpty()) {
                binding.label.visibility = View.GONE
            } else {
                binding.label.visibility = View.VISIBLE
                binding.label.text = item.label
            }

            if (item.status.isNullOrEmpty()) {
                binding.status.visibility = View.GONE
            } else {
                binding.status.visibility = View.VISIBLE
                binding.status.text = item.status
            }

            // For example, 5 unread shows "5", 100 shows the msg_unread_max string, and 0 or less
            // hides the badge.
            if (item.unread > 0) {
                binding.badge.visibility = View.VISIBLE
                binding.badge.text =
                    if (item.unread > 99) binding.root.context.getString(R.string.msg_unread_max)
                    else item.unread.toString()
            } else {
                binding.badge.visibility = View.GONE
            }

            binding.avatar.setImageResource(R.drawable.pz_msg_cs)
            PzIcons.round(binding.avatar, 22f)
            // A new listener on each bind captures this item and replaces the one left from the
            // holder's previous item.
            binding.root.setOnClickListener { onOpen(item) }
        }
    }

    class NoticeHolder(val binding: ItemMsgNoticeBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: Conversation, onOpen: (Conversation) -> Unit) {
            binding.name.text = item.name
            binding.preview.text = item.preview
            binding.time.text = item.timeHint
            binding.official.visibility = if (item.official) View.VISIBLE else View.GONE
            // Notice rows show only whether anything is unread, never the count.
            binding.unread.visibility = if (item.unread > 0) View.VISIBLE else View.GONE

            binding.avatar.setImageResource(R.drawable.pz_msg_sys)
            PzIcons.round(binding.avatar, 22f)
            binding.root.setOnClickListener { onOpen(item) }
        }
    }
}
