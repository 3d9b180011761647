/*
 * Shows the site's contact channels as tappable rows: the Telegram row opens its link, and every
 * other channel is copied to the clipboard. onCreate reads an optional goods number from the
 * intent and shows it only when it is non-empty. It then fetches the contact payload on a
 * background thread and hands it to paint on the UI thread. paint rebuilds the rows container,
 * appends hours and notice as muted rows, and sets the empty view from payload.hasChannel.
 */
package com.braririo.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.braririo.app.R
import com.braririo.app.data.CatalogApi
import com.braririo.app.data.ContactPayload
import com.braririo.app.databinding.ActivityContactBinding
import kotlin.concurrent.thread

/** 联系客服：本站的联系方式，点按复制；从商品详情进入时带上商品编号。 */
class ContactActivity : AppCompatActivity() {

    private lateinit var binding: ActivityContactBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_contact)
        binding.back.setOnClickListener { finish() }

        // A missing extra becomes an empty string, which hides the goods-number line; intent()
        // also defaults goodsNo to empty for callers with no goods item.
        val goodsNo = intent.getStringExtra(EXTRA_GOODS_NO).orEmpty()
        binding.goodsNo.text = getString(R.string.catalog_consult_goods, goodsNo)
        binding.goodsNo.visibility = if (goodsNo.isEmpty()) View.GONE else View.VISIBLE

        thread(name = "braririo-contact") {
            // A failed fetch shows the same empty state as a site without channels.
            val payload = CatalogApi.contact() ?: ContactPayload()
            // The isFinishing check skips painting when the user has already left the screen
            // before the fetch returned.
            runOnUiThread { if (!isFinishing) paint(payload) }
        }
    }

    private fun paint(payload: ContactPayload) {
        // Clearing first means the container holds only this payload's rows, whatever it held
        // before.
        binding.rows.removeAllViews()
        // Channels appear in this fixed order and blank values are dropped, so a payload with only
        // an email yields a single row.
        listOf(
            R.string.contact_qq to payload.qq,
            R.string.contact_wechat to payload.wechat,
            R.string.contact_email to payload.email,
            R.string.contact_discord to payload.discord,
            R.string.contact_telegram to payload.telegramUrl,
        ).filter { it.second.isNotBlank() }.forEach { (label, value) ->
            val row = SupportUi.text(this, getString(label) + "：" + value)
            row.setOnClickListener {
                // The label resource identifies the channel, so only the Telegram row is parsed as
                // a URI and opened; every other value is copied as plain text.
                if (label == R.string.contact_telegram) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(value)))
                } else {
                    copy(value)
                }
            }
            binding.rows.addView(row)
        }
        if (payload.hours.isNotBlank()) {
            binding.rows.addView(SupportUi.text(this, getString(R.string.contact_hours) + "：" + payload.hours, muted = true))
        }
        if (payload.notice.isNotBlank()) binding.rows.addView(SupportUi.text(this, payload.notice, muted = true))
        // The empty view follows payload.hasChannel rather than the number of rows added, so an
        // hours or notice row on its own does not hide it.
        binding.empty.visibility = if (payload.hasChannel) View.GONE else View.VISIBLE
    }

    private fun copy(value: String) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("contact", value))
        Toast.makeText(this, R.string.contact_copied, Toast.LENGTH_SHORT).show()
    }

    companion object {
        private const val EXTRA_GOODS_NO = "goods_no"

        fun intent(context: Context, goodsNo: String = ""): Intent =
            Intent(context, ContactActivity::class.java).putExtra(EXTRA_GOODS_NO, goodsNo)
    }
}
