/*
 * Shows one goods item chosen by the number in the launching intent. A cached copy is painted at
 * once, then the detail is fetched on a background thread and repainted on the UI thread. The
 * screen closes only when neither source gives data. paint() stores the item in the shared goods
 * field, which the bind methods and click handlers read with !!, so none of them may run before
 * the first paint. Listeners are attached once, while each later paint refreshes only the content,
 * the package selection and the favourite icons.
 */
package com.braririo.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import com.braririo.app.R
import com.braririo.app.data.CatalogApi
import com.braririo.app.data.CatalogStore
import com.braririo.app.data.FavStore
import com.braririo.app.data.FavSync
import com.braririo.app.data.Goods
import com.braririo.app.data.SessionStore
import com.braririo.app.databinding.ActivityGoodsDetailBinding
import kotlin.concurrent.thread

/** 详情：缓存里已有的先铺画面；随后拉详情接口，用返回的数据覆盖。 */
class GoodsDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGoodsDetailBinding
    private lateinit var favs: FavStore
    private lateinit var session: SessionStore
    private var goods: Goods? = null
    /**
     * Title expanded state, flipped by toggleTitle; a repaint does not reset it.
     */
    private var expanded = false
    /**
     * Set by the first paint, so a second paint from the network response does not attach the
     * listeners again.
     */
    private var wired = false
    // 已选的套餐；packages 为空或无在售项时为 0
    private var selectedPackageId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_goods_detail)
        favs = FavStore(this)
        session = SessionStore(this)

        // A missing extra becomes an empty string, which is passed as-is to both the cache lookup
        // and the API.
        val no = intent.getStringExtra(EXTRA_NO).orEmpty()
        CatalogStore.goodsByNo(no)?.let { paint(it) }

        thread(name = "app-goods-detail") {
            val fetched = CatalogApi.goodsDetail(no)
            runOnUiThread {
                // A response that arrives after the user has left neither paints nor shows a
                // toast.
                if (isFinishing) return@runOnUiThread
                when {
                    fetched != null -> {
                        CatalogStore.putOne(fetched)
                        paint(fetched)
                    }
                    // A failed fetch is silent when the cache already painted something; only an
                    // empty screen gets the error toast and closes.
                    goods == null -> {
                        Toast.makeText(this, R.string.catalog_load_failed, Toast.LENGTH_LONG)
                            .show()
                        finish()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads the icons from FavStore on return to the screen, but only once something has
        // been painted.
        goods?.let { paintFav() }
    }

    private fun paint(g: Goods) {
        goods = g

        PzIcons.bindGoodsCover(binding.cover, g, 0f)
        PzIcons.bindGoodsCover(binding.picPane, g, 10f)

        binding.haoJia.text = g.haoJia

        binding.heat.text = getString(R.string.heat, g.heat)

        binding.title.text = g.title
        binding.meta.text = g.metaLine()

        // 描述优先用 summary；为空时按模板拼一句
        binding.descPane.text = if (g.summary.isNotBlank()) g.summary
        else getString(
            R.string.goods_desc, g.gameName, g.title, g.regionLine(" / "),
            g.goodsNo, g.publishedHint,
        )

        bindTags()
        bindPackages()
        bindSpecs()
        paintFav()
        // 拉取服务端收藏后刷新收藏图标
        FavSync.pull(favs, session) { if (!isFinishing) paintFav() }

        // 标题较长时才显示展开按钮
        binding.expand.visibility = if (g.title.length > 22) View.VISIBLE else View.GONE

        // The handlers below read the goods field when clicked rather than capturing g, so they
        // always act on the latest painted item.
        if (wired) return
        wired = true

        binding.back.setOnClickListener { finish() }
        binding.expand.setOnClickListener { toggleTitle() }
        binding.title.setOnClickListener { toggleTitle() }
        val toggleFav = View.OnClickListener {
            FavSync.toggle(favs, session, goods!!.goodsNo) { nowFav ->
                if (isFinishing) return@toggle
                paintFav()
                Toast.makeText(
                    this,
                    if (nowFav) R.string.fav_on else R.string.fav_off,
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
        binding.fav.setOnClickListener(toggleFav)
        binding.collect.setOnClickListener(toggleFav)
        binding.share.setOnClickListener {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(
                ClipData.newPlainText("goods", "${CatalogApi.ORIGIN}/goods/${goods!!.goodsNo}/"),
            )
            Toast.makeText(this, R.string.share_copied, Toast.LENGTH_SHORT).show()
        }

        binding.tabPic.setOnClickListener { showTab(0) }
        binding.tabDesc.setOnClickListener { showTab(1) }
        binding.tabAsset.setOnClickListener { showTab(2) }

        binding.consult.setOnClickListener {
            startActivity(ContactActivity.intent(this, goods!!.goodsNo))
        }
        binding.buy.setOnClickListener {
            startActivity(ContactActivity.intent(this, goods!!.goodsNo))
        }

        // The pictures tab is forced only on the first paint; later paints keep the current tab
        // unless bindSpecs hides the asset tab.
        showTab(0)
    }

    /** 售卖套餐：标题金额 = 选中项；列表项 = 套餐名 + 售价。无 packages 隐藏。 */
    private fun bindPackages() {
        val g: Goods = goods!!
        val packages = g.packages

        if (packages.isEmpty()) {
            binding.packagesBlock.visibility = View.GONE
            selectedPackageId = 0
            return
        }
        binding.packagesBlock.visibility = View.VISIBLE

        // 默认选第一个在售套餐；已在售则维持。没有任何在售项时 selectedPackageId 归 0。
        if (selectedPackageId == 0 || packages.none { it.id == selectedPackageId && !it.soldOut }) {
            selectedPackageId = packages.firstOrNull { !it.soldOut }?.id ?: 0
        }
        paintPackagePrice()

        // Rows are rebuilt on every call; a row click calls bindPackages again, so each row's
        // background and colour follow the new selection.
        binding.packagesList.removeAllViews()
        packages.forEach { pkg ->
            val row = layoutInflater.inflate(R.layout.item_package_row, binding.packagesList, false)
            val title = row.findViewById<TextView>(R.id.title)
            val stock = row.findViewById<TextView>(R.id.stock)
            val price = row.findViewById<TextView>(R.id.price)

            title.text = pkg.title
            price.text = getString(R.string.hao_jia, pkg.haoJia)

            // A sold-out row is never highlighted, even when its id matches the stored selection.
            val selected = pkg.id == selectedPackageId && !pkg.soldOut
            row.setBackgroundResource(
                if (selected) R.drawable.bg_package_on else R.drawable.bg_package,
            )
            // Sold out wins over selected, so the grey tone is checked first.
            val tone = when {
                pkg.soldOut -> R.color.gray09
                selected -> R.color.hao_jia
                else -> R.color.text_dark
            }
            title.setTextColor(ContextCompat.getColor(this, tone))
            price.setTextColor(ContextCompat.getColor(this, tone))
            stock.visibility = if (pkg.soldOut) View.VISIBLE else View.GONE
            row.isEnabled = !pkg.soldOut

            row.setOnClickListener {
                // The row is also disabled for sold-out packages; this check guards the handler
                // itself.
                if (pkg.soldOut) return@setOnClickListener
                selectedPackageId = pkg.id
                bindPackages()
            }
            binding.packagesList.addView(row)
        }
    }

    /** 标题金额 = 当前选中在售套餐价；无选中（无 packages / 全售罄）退回商品价。 */
    private fun paintPackagePrice() {
        val g = goods!!
        val sel = g.packages.firstOrNull { it.id == selectedPackageId && !it.soldOut }
        // Overwrites the goods price set earlier in paint whenever an in-stock package is
        // selected.
        binding.haoJia.text = sel?.haoJia ?: g.haoJia
    }

    /** 卖点 chip 用目录同款样式，其余信任标签用普通 chip。 */
    private fun bindTags() {
        // Cleared first so that a repaint does not duplicate the chips.
        binding.tags.removeAllViews()
        val g = goods!!
        g.sellingChips().forEach { label ->
            val chip = layoutInflater.inflate(R.layout.item_kind_chip, binding.tags, false) as TextView
            chip.text = label
            // Only the selling chips get this extra binding with the goods; the trust chips keep
            // their plain layout.
            KeepTickBubble.bindChip(chip, g)
            binding.tags.addView(chip)
        }
        g.extraTrustTags().forEach { label ->
            val chip = layoutInflater.inflate(R.layout.item_trust_chip, binding.tags, false) as TextView
            chip.text = label
            binding.tags.addView(chip)
        }
    }

    /**
     * 资产详情：label/value 键值明细。
     * specs 为空时隐藏资产 Tab。
     */
    private fun bindSpecs() {
        // Both containers are emptied on every call, so a repaint replaces the rows rather than
        // appending to them.
        binding.specsList.removeAllViews()
        binding.assetPane.removeAllViews()
        val g = goods!!

        // 旧的规格块始终隐藏
        binding.specsBlock.visibility = View.GONE

        val hasAssets = g.specs.isNotEmpty()
        binding.tabAsset.visibility = if (hasAssets) View.VISIBLE else View.GONE
        g.specs.forEach { spec -> binding.assetPane.addView(specRow(binding.assetPane, spec.label, spec.value)) }

        // 若正停在被隐藏的资产 Tab，回到图片 Tab
        if (!hasAssets && binding.assetPane.visibility == View.VISIBLE) showTab(0)
    }

    private fun specRow(parent: ViewGroup, label: String, value: String): View =
        layoutInflater.inflate(R.layout.item_asset_row, parent, false).apply {
            findViewById<TextView>(R.id.name).text = label
            findViewById<TextView>(R.id.value).text = value
        }

    private fun toggleTitle() {
        if (goods == null) return
        expanded = !expanded
        // A collapsed title is capped at two lines.
        binding.title.maxLines = if (expanded) Int.MAX_VALUE else 2
        binding.expand.setText(if (expanded) R.string.collapse else R.string.expand)
    }

    private fun paintFav() {
        val g = goods ?: return
        val isFav = favs.has(g.goodsNo)
        // fav 与 collect 两处图标同步同一状态
        val res = if (isFav) R.drawable.ic_fav_on else R.drawable.ic_fav
        binding.fav.setImageResource(res)
        binding.collectIcon.setImageResource(res)
    }

    /**
     * Index 0 shows pictures, 1 the description and 2 the asset details; any other value hides all
     * three panes and dims every tab.
     */
    private fun showTab(index: Int) {
        binding.picPane.visibility = if (index == 0) View.VISIBLE else View.GONE
        binding.descPane.visibility = if (index == 1) View.VISIBLE else View.GONE
        binding.assetPane.visibility = if (index == 2) View.VISIBLE else View.GONE

        paintTab(binding.tabPicText, binding.tabPicLine, index == 0)
        paintTab(binding.tabDescText, binding.tabDescLine, index == 1)
        paintTab(binding.tabAssetText, binding.tabAssetLine, index == 2)
    }

    private fun paintTab(text: TextView, line: View, active: Boolean) {
        text.setTextColor(
            ContextCompat.getColor(this, if (active) R.color.text_dark else R.color.text_medium),
        )
        text.paint.isFakeBoldText = active
        // INVISIBLE rather than GONE keeps the underline's space, so the tab labels do not shift
        // when the active tab changes.
        line.visibility = if (active) View.VISIBLE else View.INVISIBLE
    }

    companion object {
        private const val EXTRA_NO = "goods_no"
        /**
         * Builds the launch intent with the goods number under EXTRA_NO, which is the same key
         * onCreate reads back.
         */
        fun intent(context: Context, goodsNo: String): Intent =
            Intent(context, GoodsDetailActivity::class.java).putExtra(EXTRA_NO, goodsNo)
    }
}
