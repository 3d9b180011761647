/*
 * Runs one screen in two modes chosen by an intent extra: binding a recovery email, which also
 * asks for the password, or requesting a password reset. Status, captcha and send requests each
 * run on their own background thread and post results back to the UI thread, dropping them once
 * the activity is finishing or destroyed. The submit button is enabled only while ready is true
 * and sending is false. Ready comes from the latest status fetch, and sending is held for the
 * length of one request. Every captcha fetch hands its token to the session, and a new captcha is
 * loaded after each send.
 */
package com.braririo.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.InputFilter
import android.util.Base64
import android.util.Patterns
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.braririo.app.R
import com.braririo.app.data.CatalogApi
import com.braririo.app.data.SessionStore
import com.braririo.app.databinding.ActivityRecoveryEmailBinding
import kotlin.concurrent.thread

class RecoveryEmailActivity : AppCompatActivity() {
    private lateinit var binding: ActivityRecoveryEmailBinding
    private lateinit var session: SessionStore
    private var bind = false
    /**
     * True only when the last status reply was ok and reported mail as ready.
     */
    private var ready = false
    /**
     * Blocks a second submit while a request is in flight.
     */
    private var sending = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        binding = ActivityRecoveryEmailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        session = SessionStore(this)
        bind = intent.getBooleanExtra(EXTRA_BIND, false)
        // Bind mode needs a remote session, so without one it opens login and returns before any
        // listener is set or any captcha is loaded.
        if (bind && !session.remote) {
            startActivity(LoginActivity.intent(this))
            finish()
            return
        }
        binding.title.setText(if (bind) R.string.recovery_email_title else R.string.recovery_reset_title)
        binding.notice.setText(if (bind) R.string.recovery_bind_help else R.string.recovery_reset_help)
        binding.password.isVisible = bind
        binding.cta.setText(if (bind) R.string.recovery_send_verify else R.string.recovery_send_reset)
        // Stays disabled until a status reply sets ready.
        binding.cta.isEnabled = false
        binding.back.setOnClickListener { finish() }
        binding.support.setText(R.string.support_title)
        binding.support.setOnClickListener { SupportActivity.open(this) }
        // Input is upper-cased and capped at 8 characters, though submit accepts only exactly 4.
        binding.captcha.filters = arrayOf(InputFilter.AllCaps(), InputFilter.LengthFilter(8))
        binding.captchaBox.setOnClickListener { loadCaptcha() }
        binding.cta.setOnClickListener { submit() }
        binding.status.setOnClickListener { refreshStatus() }
        loadCaptcha()
    }

    override fun onResume() {
        super.onResume()
        // Fetches status again each time the screen comes to the foreground, including right after
        // onCreate.
        if (::binding.isInitialized) refreshStatus()
    }

    private fun refreshStatus() {
        thread(name = "koko-recovery-status") {
            val status = CatalogApi.recoveryStatus(bind)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                ready = status?.ok == true && status.mailReady
                binding.cta.isEnabled = ready && !sending
                // The first matching case wins: a null reply shows a load failure, a not-ok reply
                // shows the server's error text, and a reset-mode screen with mail ready shows the
                // reset help.
                binding.status.text = when {
                    status == null -> getString(R.string.recovery_load_failed)
                    !status.ok -> status.error
                    !status.mailReady -> getString(R.string.recovery_unavailable)
                    bind && status.verified -> getString(R.string.recovery_verified, status.email)
                    bind && status.pendingEmail.isNotBlank() -> getString(R.string.recovery_pending, status.pendingEmail)
                    bind -> getString(R.string.recovery_unbound)
                    else -> getString(R.string.recovery_reset_help)
                }
            }
        }
    }

    private fun loadCaptcha() {
        thread(name = "koko-recovery-captcha") {
            val captcha = CatalogApi.captcha()
            val bitmap = runCatching {
                // Takes the text after a "base64," data-URI marker; without the marker it decodes
                // an empty array, decodeByteArray yields null, and the retry hint is shown, while
                // any decode exception also becomes null through runCatching.
                val base64 = captcha?.image.orEmpty().substringAfter("base64,", "")
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }.getOrNull()
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // The token is adopted even when the image failed to decode.
                captcha?.let { session.adoptSid(it.token) }
                binding.captchaImage.setImageBitmap(bitmap)
                binding.captchaRetry.isVisible = bitmap == null
            }
        }
    }

    private fun submit() {
        if (sending || !ready) return
        val email = binding.email.text.toString().trim()
        val password = binding.password.text.toString()
        val captcha = binding.captcha.text.toString().trim()
        // Besides the pattern check, addresses longer than 254 characters are rejected.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || email.length > 254) {
            Toast.makeText(this, R.string.recovery_email_invalid, Toast.LENGTH_SHORT).show()
            return
        }
        if (bind && password.isEmpty()) {
            Toast.makeText(this, R.string.pwd_old, Toast.LENGTH_SHORT).show()
            return
        }
        if (captcha.length != 4) {
            Toast.makeText(this, R.string.login_captcha_bad, Toast.LENGTH_SHORT).show()
            return
        }
        sending = true
        binding.cta.isEnabled = false
        binding.status.setText(R.string.recovery_sending)
        thread(name = "koko-recovery-send") {
            val result = CatalogApi.requestRecovery(email, password, captcha, bind)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                sending = false
                // Re-enables the button according to the ready state last reported.
                binding.cta.isEnabled = ready
                binding.password.text?.clear()
                binding.captcha.text?.clear()
                // Shows the message on success and the error otherwise, falling back to the
                // load-failed text when that string is null or blank.
                binding.status.text = (if (result?.ok == true) result.message else result?.error)
                    ?.takeIf { it.isNotBlank() }
                    ?: getString(R.string.recovery_load_failed)
                // A fresh captcha is fetched after every attempt, whether it succeeded or failed.
                loadCaptcha()
            }
        }
    }

    companion object {
        private const val EXTRA_BIND = "bind_email"

        /**
         * Without the bind argument, the intent opens the screen in password-reset mode.
         */
        fun intent(context: Context, bind: Boolean = false): Intent =
            Intent(context, RecoveryEmailActivity::class.java).putExtra(EXTRA_BIND, bind)
    }
}
