/*
 * Shows one legal document picked by the "kind" extra, taking the title and body from string
 * resources. onCreate reads the kind, then paint fills the title and body with the LegalDoc that
 * fallback builds. A missing, empty or unrecognised kind shows the agreement text.
 */
package com.braririo.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil

import com.braririo.app.R
import com.braririo.app.data.LegalDoc
import com.braririo.app.databinding.ActivityLegalBinding

/**
 * Legal / policy documents: the buyer user agreement, the order notice, and
 * the privacy policy, shown from bundled string resources.
 */
class LegalActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLegalBinding
    private lateinit var kind: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_legal)
        // A missing or empty extra defaults to the agreement.
        kind = intent.getStringExtra(EXTRA_KIND).orEmpty().ifEmpty { KIND_AGREE }

        binding.back.setOnClickListener { finish() }

        paint(fallback())
    }

    private fun paint(doc: LegalDoc) {
        binding.title.text = doc.title
        binding.body.text = doc.body
    }

    /**
     * Any kind other than privacy or notice gets the agreement title and body, but the LegalDoc
     * still carries the kind string it was given.
     */
    private fun fallback(): LegalDoc = when (kind) {
        KIND_PRIVACY -> LegalDoc(kind, getString(R.string.about_privacy), getString(R.string.legal_privacy_body))
        KIND_NOTICE -> LegalDoc(kind, getString(R.string.order_notice_title), getString(R.string.order_notice_body))
        else -> LegalDoc(kind, getString(R.string.about_agree), getString(R.string.legal_agree_body))
    }

    companion object {
        const val KIND_AGREE = "agree"
        const val KIND_NOTICE = "notice"
        const val KIND_PRIVACY = "privacy"
        private const val EXTRA_KIND = "kind"

        /**
         * Callers should pass one of the KIND constants; any other value shows the agreement.
         */
        fun intent(context: Context, kind: String): Intent =
            Intent(context, LegalActivity::class.java).putExtra(EXTRA_KIND, kind)
    }
}
