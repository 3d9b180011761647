/*
 * Screen that changes the password and needs a 4-character image captcha. Input watchers keep the
 * button's opacity in step with the local rules. submit repeats those checks and then calls
 * CatalogApi.passwordChange on a worker thread. Results are posted back through the main-looper
 * handler before any view is touched. loadCaptcha fetches and decodes the image the same way, and
 * hands the captcha's token to the session through adoptSid. On failure the code is cleared and a
 * new captcha is fetched. On success a returned token re-logs the session before the screen
 * closes.
 */
package com.braririo.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Base64
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.braririo.app.R
import com.braririo.app.data.CatalogApi
import com.braririo.app.data.SessionStore
import com.braririo.app.databinding.ActivityPasswordBinding
import kotlin.concurrent.thread

/**
 * 修改密码。
 *
 * 旧密码／新密码（≥6）／重复新密码，外加 4 位图形验证码。
 * 失败时清空验证码并换新图；成功且返回新 token 时刷新本地登录态。
 */
class PasswordChangeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPasswordBinding
    private lateinit var session: SessionStore
    /**
     * Bound to the main looper, so both worker threads hand their results back to the UI thread
     * through it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Guards against a second submit while a request is running. It is set only after local
     * validation passes.
     */
    private var saving = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_password)
        session = SessionStore(this)
        // Runs before loadCaptcha, which makes this screen's first CatalogApi call.
        session.bindApi()

        binding.back.setOnClickListener { finish() }

        // AllCaps upper-cases typed letters, so "ab12" is sent as "AB12". LengthFilter allows up
        // to 8 characters, but only exactly 4 after trimming counts as ready.
        binding.captcha.filters = arrayOf<InputFilter>(
            InputFilter.AllCaps(),
            InputFilter.LengthFilter(8)
        )
        // Tapping either the box or the image fetches a fresh captcha.
        binding.captchaBox.setOnClickListener { loadCaptcha() }
        binding.captchaImage.setOnClickListener { loadCaptcha() }

        // One watcher is shared by all four fields, so any edit repaints the button.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = paintCta()
        }
        binding.oldPassword.addTextChangedListener(watcher)
        binding.newPassword.addTextChangedListener(watcher)
        binding.newPassword2.addTextChangedListener(watcher)
        binding.captcha.addTextChangedListener(watcher)

        binding.cta.setOnClickListener { submit() }

        paintCta()
        loadCaptcha()
    }

    private fun paintCta() {
        val newPassword = binding.newPassword.text.toString()
        // The button only fades to 0.4 and stays clickable. submit checks the same rules again and
        // shows a toast for the first one that fails.
        val ready = binding.oldPassword.text.toString().length >= 6 &&
            newPassword.length >= 6 &&
            newPassword == binding.newPassword2.text.toString() &&
            binding.captcha.text.toString().trim().length == 4
        binding.cta.alpha = if (ready) 1f else 0.4f
    }

    private fun submit() {
        val old = binding.oldPassword.text.toString()
        val new = binding.newPassword.text.toString()
        val new2 = binding.newPassword2.text.toString()
        val code = binding.captcha.text.toString().trim()
        // The checks run in a fixed order, which decides the toast. For example, a 5-character old
        // password gives login_pwd_bad even if the captcha is also wrong.
        if (old.length < 6 || new.length < 6) {
            Toast.makeText(this, R.string.login_pwd_bad, Toast.LENGTH_SHORT).show()
            return
        }
        if (new != new2) {
            Toast.makeText(this, R.string.login_pwd2_bad, Toast.LENGTH_SHORT).show()
            return
        }
        if (code.length != 4) {
            Toast.makeText(this, R.string.login_captcha_bad, Toast.LENGTH_SHORT).show()
            return
        }
        if (saving) return
        saving = true
        binding.cta.isEnabled = false

        thread(name = "braririo-password") {
            val result = CatalogApi.passwordChange(old, new, new2, code)
            handler.post {
                // The button is re-enabled before the result is read, so every failure path leaves
                // it usable for a retry.
                saving = false
                binding.cta.isEnabled = true
                // A null result is shown as a network error. The captcha is kept in that case.
                if (result == null) {
                    Toast.makeText(this, R.string.login_net_bad, Toast.LENGTH_SHORT).show()
                    return@post
                }
                if (!result.ok) {
                    // 清空验证码并重新拉取
                    Toast.makeText(this, result.error.ifEmpty { getString(R.string.pwd_fail) }, Toast.LENGTH_SHORT).show()
                    binding.captcha.text?.clear()
                    loadCaptcha()
                    return@post
                }
                // 用返回的新 token 刷新登录态
                if (result.token.isNotEmpty()) {
                    session.loginRemote(
                        result.token,
                        result.userId.ifEmpty { session.userId },
                        result.nickname.ifEmpty { result.username.ifEmpty { session.nickname } }
                    )
                }
                Toast.makeText(this, R.string.pwd_ok, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    private fun loadCaptcha() {
        // The retry hint stays visible during loading and is hidden only when an image decodes.
        binding.captchaRetry.visibility = View.VISIBLE
        thread(name = "braririo-captcha") {
            val captcha = CatalogApi.captcha()
            handler.post {
                if (isFinishing) return@post
                // A captcha whose image fails to decode is handled like a failed fetch: the image
                // is blanked and its token is not adopted.
                val bitmap = captcha?.image?.let { decodeCaptcha(it) }
                if (captcha == null || bitmap == null) {
                    binding.captchaImage.setImageDrawable(null)
                    binding.captchaRetry.visibility = View.VISIBLE
                    return@post
                }
                session.adoptSid(captcha.token)  // 采用验证码返回的 sid
                binding.captchaRetry.visibility = View.GONE
                binding.captchaImage.setImageBitmap(bitmap)
            }
        }
    }

    private fun decodeCaptcha(dataUrl: String): Bitmap? {
        // Takes everything after the first "base64," marker. Input without the marker yields ""
        // and therefore null.
        val base64 = dataUrl.substringAfter("base64,", "")
        if (base64.isEmpty()) return null
        // Bad Base64 throws and is caught as null. BitmapFactory returns null for bytes it cannot
        // decode.
        return try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        fun intent(context: Context): Intent =
            Intent(context, PasswordChangeActivity::class.java)
    }
}
