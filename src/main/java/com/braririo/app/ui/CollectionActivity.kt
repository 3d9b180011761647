/*
 * Shows the user's favourite goods as a list with three ways to remove them: multi-select in edit
 * mode, clearing all stale entries, and swiping left. Each removal passes render as the callback
 * to FavSync.remove. render rebuilds every row from FavStore, pairing each favourite with its
 * CatalogStore lookup. The adapter's editing flag is shared state: it shows the edit bar, turns
 * off swiping, and stops onResume refreshes so the current selection is kept.
 */
package com.braririo.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braririo.app.R
import com.braririo.app.data.CatalogStore
import com.braririo.app.data.FavStore
import com.braririo.app.data.FavSync
import com.braririo.app.data.SessionStore
import com.braririo.app.databinding.ActivityCollectionBinding
import com.braririo.app.ui.adapter.CollectionAdapter
import com.braririo.app.ui.adapter.FavRow

class CollectionActivity : AppCompatActivity() {

    companion object {
        fun intent(context: Context) = Intent(context, CollectionActivity::class.java)
    }

    private lateinit var binding: ActivityCollectionBinding
    private lateinit var favs: FavStore
    private lateinit var session: SessionStore
    private lateinit var adapter: CollectionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_collection)
        favs = FavStore(this)
        session = SessionStore(this)

        // The three callbacks open the goods detail page, toggle a row's selection and repaint the
        // select-all icon, and copy a goods number to the clipboard. The lambdas read the lateinit
        // adapter only when they run, and by then it has been assigned.
        adapter = CollectionAdapter(
            { row -> startActivity(GoodsDetailActivity.intent(this, row.entry.goodsNo)) },
            { row -> adapter.toggle(row); paintSelectAll() },
            { no ->
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("goods", no))
                Toast.makeText(this, R.string.goods_copied, Toast.LENGTH_SHORT).show()
            }
        )
        binding.back.setOnClickListener { finish() }
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter

        binding.edit.setOnClickListener { toggleEdit() }
        // Acts as a flip: when every row is selected it clears them all, otherwise it selects them
        // all.
        binding.selectAll.setOnClickListener { adapter.selectAll(!adapter.allSelected()); paintSelectAll() }
        binding.unfav.setOnClickListener {
            val nos = adapter.selectedNos()
            // An empty selection makes no sync call.
            if (nos.isNotEmpty()) FavSync.remove(favs, session, nos) { render() }
        }
        binding.clearStale.setOnClickListener {
            // Stale numbers come from a fresh read of the store, not from the adapter's current
            // rows.
            val stale = rows().filter { it.stale }.map { it.entry.goodsNo }
            if (stale.isNotEmpty()) FavSync.remove(favs, session, stale) { render() }
        }

        ItemTouchHelper(swipe).attachToRecyclerView(binding.list)
        render()
    }

    override fun onResume() {
        super.onResume()
        if (!adapter.editing) {
            render()
            // The local render shows stored data straight away. The pull callback checks again
            // because the user may have started editing or left the screen while the pull was
            // running.
            FavSync.pull(favs, session) { if (!isFinishing && !adapter.editing) render() }
        }
    }

    private fun toggleEdit() {
        adapter.editing = !adapter.editing
        binding.edit.setText(if (adapter.editing) R.string.collection_done else R.string.collection_edit)
        binding.editBar.visibility = if (adapter.editing) View.VISIBLE else View.GONE
        paintSelectAll()
    }

    private fun render() {
        val rows = rows()
        adapter.submit(rows)
        binding.legacyNotice.visibility = if (favs.hasVisibleLegacy()) View.VISIBLE else View.GONE
        binding.empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        binding.list.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
        binding.edit.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
        binding.stale.visibility = if (rows.any { it.stale }) View.VISIBLE else View.GONE
        // Leaves edit mode when the list empties, because the edit button is hidden then and the
        // user could not exit it.
        if (rows.isEmpty() && adapter.editing) toggleEdit()
        paintSelectAll()
    }

    private fun rows(): List<FavRow> = favs.entries().map { fav ->
        FavRow(fav, CatalogStore.goodsByNo(fav.goodsNo), fav.stale)
    }

    private fun paintSelectAll() {
        binding.selectAllIcon.setImageResource(
            if (adapter.allSelected()) R.drawable.ic_check_on else R.drawable.ic_check
        )
    }

    // Swipe left to remove a favourite; disabled while editing.
    private val swipe = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
        // Returning 0 turns off swiping for every row while editing.
        override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
            if (adapter.editing) 0 else super.getSwipeDirs(recyclerView, viewHolder)

        override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // A null row from rowAt ends the swipe without removing anything.
            val row = adapter.rowAt(viewHolder.bindingAdapterPosition) ?: return
            FavSync.remove(favs, session, listOf(row.entry.goodsNo)) { render() }
        }

        // These paints are reused on every frame, so drawing does not allocate each time.
        private val paint = Paint()
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun onChildDraw(
            c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
            dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
        ) {
            // dX is negative for a leftward drag. The red area runs from right + dX to the right
            // edge; for example, dX = -120 on an item whose right edge is 1080 fills 960 to 1080.
            if (dX < 0f) {
                val item = viewHolder.itemView
                paint.color = ContextCompat.getColor(this@CollectionActivity, R.color.swipe_del)
                c.drawRect(item.right + dX, item.top.toFloat(), item.right.toFloat(), item.bottom.toFloat(), paint)
                textPaint.color = ContextCompat.getColor(this@CollectionActivity, R.color.hao_jia)
                textPaint.textSize = 12f * resources.displayMetrics.scaledDensity
                val text = getString(R.string.collection_delete)
                val w = textPaint.measureText(text)
                // Centres the label horizontally 30dp in from the right edge. Its baseline sits
                // 4dp below the item's vertical middle.
                c.drawText(
                    text, item.right - 30 * resources.displayMetrics.density - w / 2f,
                    item.top + item.height / 2f + 4f * resources.displayMetrics.density, textPaint
                )
            }
            // Runs after the background is drawn, so the moved item view is painted on top of it.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }
}
