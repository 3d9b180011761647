/*
 * Hosts the bottom-tab main screen and holds all content back until privacy consent is given.
 * onCreate wires the four tab buttons. It then either starts content at once or shows a
 * non-cancelable consent dialog whose accept button starts it. startContent binds the session,
 * opens or repaints a tab, refreshes the catalog, runs update checks and routes pending
 * account-deletion flows. Tab switches replace the fragment in main_content and repaint the bar,
 * except the message tab, which opens SupportActivity. currentTab survives recreation through
 * saved state, and hostResumed lets consent given while resumed still reach AppUpdater.
 */
package com.braririo.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.braririo.app.R
import com.braririo.app.data.AccountDeletionStore
import com.braririo.app.data.PrivacyConsent
import com.braririo.app.data.SessionStore
import com.braririo.app.data.CatalogStore
import com.braririo.app.databinding.ActivityMainBinding

/**
 * 主框架：底部四 Tab（首页/求购/消息/我的）。
 * 用 replace 而非 add 切换各 Tab 页。
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Last fragment tab shown. It never holds TAB_MSG, because openTab returns before assigning it
     * for messages.
     */
    private var currentTab = TAB_HOME
    /**
     * True between onResume and onPause, so startContent can forward a resume that onResume
     * skipped while consent was missing.
     */
    private var hostResumed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AccountDeletionStore.finishConfirmed(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Falls back to TAB_HOME on first launch.
        currentTab = savedInstanceState?.getInt(STATE_TAB, TAB_HOME) ?: TAB_HOME
        binding.tabHome.setOnClickListener { openTab(TAB_HOME) }
        binding.tabBuy.setOnClickListener { openTab(TAB_BUY) }
        binding.tabMsg.setOnClickListener { openTab(TAB_MSG) }
        binding.tabMe.setOnClickListener { openTab(TAB_ME) }
        if (PrivacyConsent.accepted(this)) {
            // restore is true only on a fresh start. After recreation the fragment manager
            // restores the fragment itself, so only the bar is repainted.
            startContent(restore = savedInstanceState == null)
        } else {
            askConsent()
        }
    }

    /** 取得隐私同意后才启动内容；restore 为 true 时按 intent 打开 Tab，否则只重画底栏。 */
    private fun startContent(restore: Boolean = true) {
        SessionStore(this).bindApi()  // 同意后才把会话接到网络层
        // Example: a fresh start with EXTRA_TAB=1 opens BuyFragment, while a recreation with saved
        // tab 3 only marks Me as selected.
        if (restore) openTab(intent.getIntExtra(EXTRA_TAB, TAB_HOME)) else paintTabs(currentTab)
        CatalogStore.refresh()
        // Covers consent accepted after onResume already ran without calling AppUpdater.
        if (hostResumed) AppUpdater.onHostResume(this)
        AppUpdater.checkOnLaunch(this)
        // A pending completion wins: the RESET extra is dropped and the in-progress deletion below
        // is not resumed.
        if (AccountDeletionStore.hasCompletion(this)) {
            intent.removeExtra(AccountDeletionNavigation.RESET)
            AccountDeletionNavigation.showCompletion(this)
            return
        }
        if (restore) {
            // Only a fresh start relaunches an in-progress deletion, so recreation does not open
            // AccountDeletionActivity again.
            AccountDeletionStore.resumeCandidate(this)?.let { deletion ->
                startActivity(AccountDeletionActivity.intent(this, deletion.proof.operationId))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        hostResumed = true
        // An intent flagged RESET skips the reset check. Otherwise goHome could
        // be triggered again for it.
        if (
            !intent.getBooleanExtra(AccountDeletionNavigation.RESET, false) &&
            AccountDeletionNavigation.needsReset(this)
        ) {
            // Returns before the update and completion handling below.
            AccountDeletionNavigation.goHome(this)
            return
        }
        if (PrivacyConsent.accepted(this)) {
            AppUpdater.onHostResume(this)
        }
        // Runs whether or not consent has been given.
        AccountDeletionNavigation.showCompletion(this)
    }

    override fun onPause() {
        // Cleared before pausing AppUpdater, so a consent granted later will not forward a resume
        // while paused.
        hostResumed = false
        AppUpdater.onHostPause(this)
        super.onPause()
    }

    private fun askConsent() {
        val message = getString(R.string.privacy_consent_message)
        val spannable = SpannableString(message)
        // Labels are matched literally in the string resource. A label absent from it gives
        // indexOf -1 and stays plain text.
        listOf("《用户协议》" to LegalActivity.KIND_AGREE, "《隐私政策》" to LegalActivity.KIND_PRIVACY).forEach { (label, kind) ->
            val start = message.indexOf(label)
            if (start >= 0) {
                spannable.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        startActivity(LegalActivity.intent(this@MainActivity, kind))
                    }
                }, start, start + label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        val body = TextView(this).apply {
            text = spannable
            textSize = 15f
            setTextColor(ContextCompat.getColor(context, R.color.text_dark))
            // 24 dp converted to pixels, e.g. density 3.0 gives 72 px.
            val padding = (24 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            // Without this movement method the ClickableSpans never receive taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.privacy_consent_title)
            .setView(ScrollView(this).apply { addView(body) })
            .setCancelable(false)
            // 拒绝则退出应用。
            .setNegativeButton(R.string.privacy_decline) { _, _ -> finishAndRemoveTask() }
            .setPositiveButton(R.string.privacy_accept) { _, _ ->
                PrivacyConsent.accept(this)
                // Uses the default restore=true, so the intent's tab opens and any pending
                // deletion is resumed.
                startContent()
            }
            .show()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later onResume and startContent read its extras, such as RESET
        // and EXTRA_TAB.
        setIntent(intent)
        if (PrivacyConsent.accepted(this)) {
            // A missing extra keeps the current tab. Before consent nothing opens here, but
            // startContent will read the stored intent once accepted.
            openTab(intent.getIntExtra(EXTRA_TAB, currentTab))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_TAB, currentTab)
        super.onSaveInstanceState(outState)
    }

    /** 切到指定 Tab。消息 Tab 不切换 Fragment，直接打开 SupportActivity；未知 Tab 按首页处理。 */
    private fun openTab(tab: Int) {
        // Also ignores the tab clicks wired in onCreate until consent is given.
        if (!PrivacyConsent.accepted(this)) return
        if (tab == TAB_MSG) {
            // 还没有任何 Tab 页时先落到首页，再打开客服页。
            if (supportFragmentManager.findFragmentById(R.id.main_content) == null) {
                // The recursion ends because TAB_HOME takes the fragment branch.
                openTab(TAB_HOME)
            }
            SupportActivity.open(this)
            return
        }
        // Unknown values, e.g. 7 or -1, map to TAB_HOME.
        val target = when (tab) {
            TAB_BUY, TAB_ME -> tab
            else -> TAB_HOME
        }
        currentTab = target
        val fragment: Fragment = when (target) {
            TAB_BUY -> BuyFragment()
            TAB_ME -> MeFragment()
            else -> HomeFragment()
        }
        // A new fragment is created on each call, so reopening the current tab rebuilds it.
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_content, fragment)
            .commit()
        paintTabs(target)
    }

    /** 标出当前 Tab：选中底栏项并切换文字颜色。 */
    private fun paintTabs(selected: Int) {
        // The message pill is selected only if TAB_MSG is passed, which openTab never does.
        for ((pill, tab) in listOf(
            binding.tabHome to TAB_HOME,
            binding.tabBuy to TAB_BUY,
            binding.tabMsg to TAB_MSG,
            binding.tabMe to TAB_ME,
        )) pill.isSelected = selected == tab
        for ((label, tab) in listOf(
            binding.tabHomeLabel to TAB_HOME,
            binding.tabBuyLabel to TAB_BUY,
            binding.tabMsgLabel to TAB_MSG,
            binding.tabMeLabel to TAB_ME,
        )) label.setTextColor(
            ContextCompat.getColor(
                this, if (selected == tab) R.color.gray12 else R.color.gray09
            )
        )
    }

    companion object {
        const val TAB_HOME = 0
        const val TAB_BUY = 1
        const val TAB_MSG = 2
        const val TAB_ME = 3
        const val EXTRA_TAB = "tab"
        private const val STATE_TAB = "current_tab"

        /**
         * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and delivers the
         * tab through onNewIntent instead of stacking a new instance.
         */
        fun openTab(context: Context, tab: Int) {
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .putExtra(EXTRA_TAB, tab)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }
    }
}
