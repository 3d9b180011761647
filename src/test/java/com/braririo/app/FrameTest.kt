/*
 * Covers the first-run consent dialog, the bottom tab bar, the legal documents and the About
 * screen. consentText digs the consent body out of the dialog's custom view, and the first test
 * checks the links inside it. Each test begins with launch or launchAccepted. settle runs after
 * dialog buttons so that their queued work finishes before the asserts.
 */
package com.braririo.app

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.braririo.app.Harness.button
import com.braririo.app.Harness.click
import com.braririo.app.Harness.dialog
import com.braririo.app.Harness.launch
import com.braririo.app.Harness.launchAccepted
import com.braririo.app.Harness.next
import com.braririo.app.Harness.open
import com.braririo.app.Harness.settle
import com.braririo.app.Harness.text
import com.braririo.app.Harness.toast
import com.braririo.app.data.PrivacyConsent
import com.braririo.app.ui.AboutActivity
import com.braririo.app.ui.BuyFragment
import com.braririo.app.ui.HomeFragment
import com.braririo.app.ui.LegalActivity
import com.braririo.app.ui.MainActivity
import com.braririo.app.ui.MeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Consent, the bottom tabs, the legal documents and About. */
@RunWith(RobolectricTestRunner::class)
class FrameTest {
    /**
     * Relies on the custom view's first child being a ScrollView whose first child is the body
     * TextView, and throws if that layout changes.
     */
    private fun consentText(dialog: AlertDialog): TextView =
        (dialog.findViewById<View>(androidx.appcompat.R.id.custom)!!.let { it as android.view.ViewGroup }
            .getChildAt(0) as ScrollView).getChildAt(0) as TextView

    @Test
    fun consentLinksDeclineAndAccept() {
        val first = launch()
        val dialog = dialog()
        // Not cancelable: the user must decline or accept.
        assertFalse(shadowOf(dialog).isCancelable)
        val body = consentText(dialog)
        val spans = (body.text as Spanned).getSpans(0, body.text.length, ClickableSpan::class.java)
        // The body holds exactly two links, and the second one opens the privacy document.
        assertEquals(2, spans.size)
        spans[1].onClick(body)
        val legal = next(first, LegalActivity::class.java)
        assertEquals(first.getString(R.string.about_privacy), text(legal.window.decorView, R.id.title))
        button(dialog, AlertDialog.BUTTON_NEGATIVE).performClick()
        // Declining finishes the activity and leaves consent unrecorded.
        settle()
        assertTrue(first.isFinishing)
        assertFalse(PrivacyConsent.accepted(first))

        val main = launchAccepted()
        assertTrue(PrivacyConsent.accepted(main))
        // After acceptance, the first page is the home fragment.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_content) is HomeFragment)
    }

    @Test
    fun tabsSwapPagesAndMsgOpensHelp() {
        val main = launchAccepted()
        val root = main.window.decorView
        click(root, R.id.tab_buy)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_content) is BuyFragment)
        assertTrue(root.findViewById<View>(R.id.tab_buy).isSelected)
        assertFalse(root.findViewById<View>(R.id.tab_home).isSelected)
        click(root, R.id.tab_me)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_content) is MeFragment)
        // The selected tab's label takes the gray12 colour.
        assertEquals(main.getColor(R.color.gray12), root.findViewById<TextView>(R.id.tab_me_label).currentTextColor)
        // A guest's msg tab opens the help site; a signed-in user's opens SupportActivity (SupportTest).
        click(root, R.id.tab_msg)
        assertEquals("https://help.example/support/", shadowOf(main).nextStartedActivity.dataString)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_content) is MeFragment)
    }

    @Test
    fun legalKindsShowTheirDocuments() {
        val app = Harness.app
        // An unknown kind falls back to the agreement title.
        for ((kind, title) in listOf("agree" to R.string.about_agree, "privacy" to R.string.about_privacy,
            "notice" to R.string.order_notice_title, "other" to R.string.about_agree)) {
            val legal = open(LegalActivity::class.java, LegalActivity.intent(app, kind))
            assertEquals(app.getString(title), text(legal.window.decorView, R.id.title))
            assertTrue(text(legal.window.decorView, R.id.body).isNotBlank())
            click(legal.window.decorView, R.id.back)
            assertTrue(legal.isFinishing)
        }
    }

    @Test
    fun aboutShowsVersionRefusesUpdateAndWithdrawsConsent() {
        val main = launchAccepted()
        val about = open(AboutActivity::class.java, AboutActivity.intent(main))
        val root = about.window.decorView
        assertEquals("0.3.4", text(root, R.id.version))
        click(root, R.id.check_update)
        // On this build, an update check is refused with update_unsupported_build.
        assertEquals(about.getString(R.string.update_unsupported_build), toast())
        click(root, R.id.privacy_settings)
        // Confirming the withdrawal clears consent and restarts MainActivity, which shows the
        // non-cancelable consent dialog again with no page behind it.
        button(dialog(), AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertFalse(PrivacyConsent.accepted(about))
        val again = next(about, MainActivity::class.java)
        assertFalse(shadowOf(dialog()).isCancelable)
        assertTrue(again.supportFragmentManager.findFragmentById(R.id.main_content) == null)
    }
}
