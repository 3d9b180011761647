/*
 * Shows the app's about screen: a rounded logo, the installed version name, and buttons for an
 * update check, withdrawing privacy consent and opening the two legal pages. Withdrawing consent
 * revokes it through PrivacyConsent and then restarts MainActivity in a new, cleared task. The
 * resume and pause lifecycle steps are forwarded to AppUpdater, but resume is forwarded only while
 * consent is accepted.
 */
package com.braririo.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.braririo.app.R
import com.braririo.app.data.PrivacyConsent
import com.braririo.app.databinding.ActivityAboutBinding

/** App logo, version, update check, privacy settings and legal links. */
class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b: ActivityAboutBinding = DataBindingUtil.setContentView(this, R.layout.activity_about)
        PzIcons.round(b.logo, 8f)
        b.back.setOnClickListener { finish() }
        b.version.text = versionName()

        b.checkUpdate.setOnClickListener { AppUpdater.checkFromAbout(this) }
        b.privacySettings.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.privacy_settings)
                .setMessage(R.string.privacy_withdraw_message)
                .setNegativeButton(R.string.privacy_keep, null)
                .setPositiveButton(R.string.privacy_withdraw) { _, _ ->
                    PrivacyConsent.revoke(this)
                    // NEW_TASK together with CLEAR_TASK removes every activity in the current
                    // task, so Back cannot return to screens that were opened while consent was
                    // still in effect.
                    startActivity(Intent(
                        this,
                        MainActivity::class.java,
                    ).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    ))
                }
                .show()
        }
        b.userAgree.setOnClickListener {
            startActivity(LegalActivity.intent(this, LegalActivity.KIND_AGREE))
        }
        b.privacy.setOnClickListener {
            startActivity(LegalActivity.intent(this, LegalActivity.KIND_PRIVACY))
        }
    }

    override fun onResume() {
        super.onResume()
        // The update host hook runs only with accepted consent, so no update work starts on this
        // screen after consent has been withdrawn.
        if (PrivacyConsent.accepted(this)) AppUpdater.onHostResume(this)
    }

    override fun onPause() {
        // Unlike onResume, the pause is forwarded with no consent check.
        AppUpdater.onHostPause(this)
        super.onPause()
    }

    /** Installed version name, or "0.1.0" when it is missing or empty. */
    private fun versionName(): String {
        // versionName may be null, so orEmpty turns it into an empty string before the fallback
        // below is applied.
        val name = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        return name.ifEmpty { "0.1.0" }
    }

    companion object {
        fun intent(context: Context): Intent =
            Intent(context, AboutActivity::class.java)
    }
}
