/*
 * Shows help tags in one list and the FAQs of the selected tag in another; tapping a FAQ opens its
 * title and body in a dialog, and the consult button opens ContactActivity. Both lists are first
 * painted from HelpCatalog's current data. A background fetch then replaces that catalog and
 * paints again. selected holds the chosen tag id: the tag adapter's callback sets it and repaints,
 * and paint resets it when it matches no tag.
 */
package com.braririo.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import com.braririo.app.R
import com.braririo.app.data.CatalogApi
import com.braririo.app.data.HelpCatalog
import com.braririo.app.databinding.ActivityHelpCenterBinding
import com.braririo.app.ui.adapter.HelpFaqAdapter
import com.braririo.app.ui.adapter.HelpTagAdapter
import kotlin.concurrent.thread

/** 帮助中心：左侧标签，右侧该标签下的常见问题；点问题看解答。 */
class HelpCenterActivity : AppCompatActivity() {

    private lateinit var binding: ActivityHelpCenterBinding
    private var selected = ""
    private val tagAdapter = HelpTagAdapter { tag -> selected = tag.id; paint() }
    private val faqAdapter = HelpFaqAdapter { faq ->
        AlertDialog.Builder(this)
            .setTitle(faq.title)
            .setMessage(faq.body)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_help_center)
        binding.back.setOnClickListener { finish() }
        binding.consult.setOnClickListener { startActivity(ContactActivity.intent(this)) }
        binding.tags.layoutManager = LinearLayoutManager(this)
        binding.tags.adapter = tagAdapter
        binding.faqs.layoutManager = LinearLayoutManager(this)
        binding.faqs.adapter = faqAdapter
        // Painting before the fetch shows whatever HelpCatalog already holds, so the screen is
        // filled even when the request never answers.
        paint()

        thread(name = "braririo-help") {
            // Without an answer the built-in catalog stays.
            val payload = CatalogApi.help() ?: return@thread
            // The catalog is replaced on the background thread before the repaint is posted, so
            // paint reads the new tags.
            HelpCatalog.replace(payload)
            runOnUiThread { if (!isFinishing) paint() }
        }
    }

    private fun paint() {
        val tags = HelpCatalog.tags
        // A selection that the refreshed tags no longer hold falls back to the first tag.
        if (tags.none { it.id == selected }) selected = tags.firstOrNull()?.id.orEmpty()
        // With no tags at all, selected becomes an empty string and the FAQ list shows whatever
        // faqsOf returns for it.
        tagAdapter.submit(tags, selected)
        faqAdapter.submit(HelpCatalog.faqsOf(selected))
    }

    companion object {
        fun intent(context: Context): Intent = Intent(context, HelpCenterActivity::class.java)
    }
}
