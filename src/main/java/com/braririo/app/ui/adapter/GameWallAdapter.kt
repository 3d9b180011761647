/*
 * Shows a fixed list of GameItem rows, each with an icon set by PzIcons.bindGame and the game's
 * name, and hands the tapped item to onClick. The list comes only through the constructor and
 * there is no update method, so a different list needs a new adapter.
 */
package com.braririo.app.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.braririo.app.data.GameItem
import com.braririo.app.databinding.ItemGamePickerBinding
import com.braririo.app.ui.PzIcons

class GameWallAdapter(
    private val items: List<GameItem>,
    private val onClick: (GameItem) -> Unit,
) : RecyclerView.Adapter<GameWallAdapter.Holder>() {

    class Holder(val binding: ItemGamePickerBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(ItemGamePickerBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val game = items[position]
        PzIcons.bindGame(holder.binding.icon, game)
        holder.binding.name.text = game.name
        // The listener captures this row's item, and each bind replaces the previous one on a
        // recycled holder.
        holder.binding.root.setOnClickListener { onClick(game) }
    }
}
