/*
 * Drives a login screen with two tabs. The phone-plus-code tab validates its input and calls
 * session.login locally. The account tab sends username, password and a four-character image
 * captcha to CatalogApi on a background thread, as either login or register. Worker threads only
 * fetch data and post results back through the main-looper handler, which drops stale results by
 * checking isFinishing/isDestroyed, session.isOwnerCurrent against a snapshot taken before the
 * request, and, for captchas, a generation counter. The captcha response supplies loginSid, which
 * the next login or register call sends back, and every login path first requires the agreement
 * toggle to be on.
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
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Base64
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil

import com.braririo.app.R
import com.braririo.app.data.CatalogApi
import com.braririo.app.data.SessionStore
import com.braririo.app.databinding.ActivityLoginBinding

import kotlin.concurrent.thread

/** 登录页：验证码登录（倒计时）/ 账号登录 / 一键登录；协议需勾选。 */
class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    private lateinit var session: SessionStore
    /**
     * Main-looper handler that runs the countdown tick and receives every worker-thread result, so
     * all view updates happen on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * True while the phone-plus-code tab is shown; submit, paintCta and paintMode all branch on
     * it.
     */
    private var codeTab = false
    /**
     * Register versus login on the account tab; showCode(true) forces it back to false, and
     * paintMode treats it as register only when codeTab is false.
     */
    private var registerMode = false

    /**
     * Bumped by every loadCaptcha call and by onDestroy; a captcha callback whose captured
     * generation no longer matches is ignored, so only the newest request can set the image and
     * loginSid.
     */
    private var captchaGeneration = 0

    /**
     * Set once sendCode accepts a phone number and never reset here; code login and the
     * highlighted button both require it.
     */
    private var codeSent = false
    /**
     * Seconds left on the resend countdown, read and decremented by tick.
     */
    private var wait = 0
    private var agreed = false
    private var loggingIn = false
    /**
     * Session id from the last successful captcha fetch; it is sent with the next captcha request
     * and with login/register, and cleared after a successful remote login or on destroy.
     */
    private var loginSid = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_login)
        session = SessionStore(this)
        session.bindApi()

        binding.skip.setOnClickListener { finish() }

        binding.tabCode.setOnClickListener { showCode(true) }
        binding.tabPwd.setOnClickListener { showCode(false) }
        binding.sendCode.setOnClickListener { sendCode() }
        binding.forgot.setOnClickListener {
            startActivity(RecoveryEmailActivity.intent(this))
        }
        // Entering register mode goes through showCode(false), so the account tab is shown and a
        // fresh captcha loaded; leaving it only repaints.
        binding.switchAuth.setOnClickListener {
            registerMode = !registerMode
            if (registerMode) showCode(false) else paintMode()
        }

        binding.captchaBox.setOnClickListener { loadCaptcha() }
        binding.captchaImage.setOnClickListener { loadCaptcha() }
        binding.agree.setOnClickListener { toggleAgree() }
        paintAgree()
        binding.cta.setOnClickListener { submit() }
        binding.oneKey.setOnClickListener { oneKey() }

        // One watcher on all five inputs, so the button highlight is recomputed after any edit.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = paintCta()
        }
        binding.phone.addTextChangedListener(watcher)
        binding.code.addTextChangedListener(watcher)
        binding.password.addTextChangedListener(watcher)
        binding.password2.addTextChangedListener(watcher)
        binding.captcha.addTextChangedListener(watcher)
        // Captcha input is forced to upper case and capped at 8 characters, while paintCta and
        // submit accept exactly 4 after trimming.
        binding.captcha.filters = arrayOf(
            InputFilter.AllCaps(),
            InputFilter.LengthFilter(8),
        )

        // Starts on the account tab, which also triggers the first captcha load; the register
        // extra is applied afterwards, so paintMode sees codeTab already false.
        showCode(false)
        if (intent.getBooleanExtra(EXTRA_REGISTER, false)) {
            registerMode = true
            paintMode()
        }
    }

    /**
     * Clearing loginSid and bumping captchaGeneration make any captcha callback still queued fail
     * its generation check; removing tick stops the countdown from touching views.
     */
    override fun onDestroy() {
        loginSid = ""
        captchaGeneration += 1
        handler.removeCallbacks(tick)
        super.onDestroy()
    }

    private fun showCode(code: Boolean) {
        codeTab = code
        if (code) registerMode = false
        binding.codeBlock.visibility = if (code) View.VISIBLE else View.GONE
        binding.pwdBlock.visibility = if (code) View.GONE else View.VISIBLE
        binding.tabCodeText.textSize = if (code) 18f else 14f
        binding.tabPwdText.textSize = if (code) 14f else 18f
        binding.tabCodeText.setTextColor(
            ContextCompat.getColor(this, if (code) R.color.text_dark else R.color.login_tab_off),
        )
        binding.tabPwdText.setTextColor(
            ContextCompat.getColor(this, if (code) R.color.login_tab_off else R.color.text_dark),
        )
        // 验证码页填手机号；密码页改填账号，输入框语义跟着变。
        if (code) {
            binding.phone.hint = getString(R.string.login_phone_hint)
            binding.phone.inputType = InputType.TYPE_CLASS_PHONE
            // LengthFilter(11) matches phoneOk's 11-digit rule; assigning filters replaces the
            // whole array, so this limit and the account tab's 150 never stack.
            binding.phone.filters = arrayOf(InputFilter.LengthFilter(11))
        } else {
            binding.phone.hint = getString(R.string.login_user_hint)
            binding.phone.inputType = InputType.TYPE_CLASS_TEXT
            binding.phone.filters = arrayOf(InputFilter.LengthFilter(150))
        }
        paintMode()
        if (!code) {
            // Each switch to the account tab fetches a new captcha.
            loadCaptcha()
        }
    }

    /**
     * sendCode sets wait to 60 and posts this at once, so it shows 60, 59 … 1 one second apart; on
     * the run after wait reaches 0 it re-enables the button and stops rescheduling.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (wait <= 0) {
                binding.sendCode.isEnabled = true
                binding.sendCode.text = getString(R.string.login_send_code)
                binding.sendCode.setTextColor(ContextCompat.getColor(this@LoginActivity, R.color.hao_jia))
                return
            }
            binding.sendCode.text = getString(R.string.login_code_wait, wait)
            wait--
            handler.postDelayed(this, 1000)
        }
    }

    /** 发验证码：只做界面倒计时与提示。 */
    private fun sendCode() {
        val phone = binding.phone.text.toString().trim()
        if (!phoneOk(phone)) {
            Toast.makeText(this, R.string.login_phone_bad, Toast.LENGTH_SHORT).show()
            return
        }
        codeSent = true
        wait = 60
        binding.sendCode.isEnabled = false
        binding.sendCode.setTextColor(ContextCompat.getColor(this, R.color.gray09))
        // Removing pending ticks first keeps a second send from starting a parallel tick chain
        // that would count down twice per second.
        handler.removeCallbacks(tick)
        handler.post(tick)
        Toast.makeText(this, R.string.login_code_sent, Toast.LENGTH_SHORT).show()
        paintCta()
    }

    /** 协议文字里高亮"用户协议""隐私政策"两处，点击打开对应协议页。 */
    private fun paintAgree() {
        val raw = getString(R.string.login_agree)
        val sp = SpannableString(raw)
        // Spans only the first occurrence of label; if the string resource lacks that label, the
        // link is skipped.
        fun link(label: String, kind: String) {
            val start = raw.indexOf(label).takeIf { it >= 0 } ?: return
            sp.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        startActivity(LegalActivity.intent(this@LoginActivity, kind))
                    }
                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = ContextCompat.getColor(this@LoginActivity, R.color.login_red)
                        ds.isUnderlineText = false
                    }
                },
                start, start + label.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        link("《用户协议》", LegalActivity.KIND_AGREE)
        link("《隐私政策》", LegalActivity.KIND_PRIVACY)
        binding.agreeText.text = sp
        // LinkMovementMethod routes taps to the ClickableSpans, and highlightColor 0 makes the
        // pressed-link background transparent.
        binding.agreeText.movementMethod = LinkMovementMethod.getInstance()
        binding.agreeText.highlightColor = 0
    }

    private fun toggleAgree() {
        agreed = !agreed
        binding.agree.setImageResource(
            if (agreed) R.drawable.ic_check_on else R.drawable.ic_radio_off,
        )
    }

    private fun submit() {
        if (!agreed) {
            Toast.makeText(this, R.string.login_agree_first, Toast.LENGTH_SHORT).show()
            return
        }
        if (codeTab) {
            // 验证码登录：手机号与 6 位验证码校验通过后直接本地登录。
            val phone = binding.phone.text.toString().trim()
            when {
                !phoneOk(phone) -> {
                    Toast.makeText(this, R.string.login_phone_bad, Toast.LENGTH_SHORT).show()
                }
                // Requires a prior sendCode and six characters after trimming; the code's content
                // is not compared with anything here.
                !codeSent || binding.code.text.toString().trim().length != 6 -> {
                    Toast.makeText(this, R.string.login_code_bad, Toast.LENGTH_SHORT).show()
                }
                else -> done(phone)
            }
            return
        }
        // 账号+密码：登录/注册都带图形验证码。
        val user = binding.phone.text.toString().trim()
        val pwd = binding.password.text.toString()
        val rePwd = binding.password2.text.toString()
        val captcha = binding.captcha.text.toString().trim()
        // Checks run in this order and the first failure shows its toast and returns; e.g. user
        // "a" with password "12345" stops at the length check even if the captcha is also short.
        when {
            user.isEmpty() -> {
                Toast.makeText(this, R.string.login_user_bad, Toast.LENGTH_SHORT).show()
                return
            }
            pwd.length < 6 -> {
                Toast.makeText(this, R.string.login_pwd_bad, Toast.LENGTH_SHORT).show()
                return
            }
            registerMode && pwd != rePwd -> {
                Toast.makeText(this, R.string.login_pwd2_bad, Toast.LENGTH_SHORT).show()
                return
            }
            captcha.length != 4 -> {
                Toast.makeText(this, R.string.login_captcha_bad, Toast.LENGTH_SHORT).show()
                return
            }
        }
        // Blocks a second request while one is in flight; the flag is cleared only on the main
        // thread after the result arrives.
        if (loggingIn) return

        loggingIn = true
        // Snapshot and sid are captured on the main thread, so the worker and the owner check use
        // values fixed at submit time.
        val snapshot = session.snapshot()
        val loginSidSnapshot = loginSid
        binding.cta.isEnabled = false
        thread {
            val result = if (registerMode) {
                CatalogApi.register(user, pwd, rePwd, captcha, loginSidSnapshot, applicationContext)
            } else {
                CatalogApi.login(user, pwd, captcha, loginSidSnapshot, applicationContext)
            }
            handler.post {
                if (isFinishing || isDestroyed) return@post
                if (!session.isOwnerCurrent(snapshot)) {
                    // 账号已切换：旧登录结果作废，清掉密码后关闭页面。
                    binding.password.text?.clear()
                    binding.password2.text?.clear()
                    finish()
                    return@post
                }
                // Reached only when the page is alive and the owner check passes; on the finish
                // path above, loggingIn stays set.
                loggingIn = false
                binding.cta.isEnabled = true
                when {
                    // A null result and an ok result with an empty token are both treated as a
                    // network failure.
                    result == null || (result.ok && result.token.isEmpty()) -> {
                        Toast.makeText(this, R.string.login_net_bad, Toast.LENGTH_SHORT).show()
                    }
                    !result.ok -> {
                        // Server error text is preferred; the local fallback message depends on
                        // the mode.
                        val fallbackError = if (registerMode) {
                            R.string.login_register_fail
                        } else {
                            R.string.login_pwd_wrong
                        }
                        Toast.makeText(
                            this,
                            result.error.ifEmpty { getString(fallbackError) },
                            Toast.LENGTH_SHORT,
                        ).show()
                        // After a failed attempt the captcha field is emptied and a new image
                        // fetched, which on success also replaces loginSid.
                        binding.captcha.text?.clear()
                        loadCaptcha()
                    }
                    else -> {
                        loginSid = ""
                        session.loginRemote(
                            result.token,
                            result.userId,
                            result.nickname.ifEmpty { result.username },
                        )
                        Toast.makeText(
                            this,
                            if (registerMode) R.string.login_register_ok else R.string.login_ok,
                            Toast.LENGTH_SHORT,
                        ).show()
                        finish()
                    }
                }
            }
        }
    }

    /** 一键登录：用预置号码直接本地登录。 */
    private fun oneKey() {
        if (!agreed) {
            Toast.makeText(this, R.string.login_agree_first, Toast.LENGTH_SHORT).show()
            return
        }
        done(getString(R.string.one_key_phone))
    }

    private fun done(phone: String) {
        // Local login from a phone number alone, shared by code login and one-key login.
        session.login(phone)
        Toast.makeText(this, R.string.login_ok, Toast.LENGTH_SHORT).show()
        finish()
    }

    /** 输入齐全时按钮高亮，否则半透明。 */
    private fun paintCta() {
        // Mirrors the checks in submit but only changes alpha, so the button stays clickable and
        // submit re-validates.
        val ok = if (codeTab) {
            phoneOk(binding.phone.text.toString().trim()) && codeSent &&
                binding.code.text.toString().trim().length == 6
        } else {
            val pwd = binding.password.text.toString()
            binding.phone.text.toString().trim().isNotEmpty() && pwd.length >= 6 &&
                (!registerMode || pwd == binding.password2.text.toString()) &&
                binding.captcha.text.toString().trim().length == 4
        }
        binding.cta.alpha = if (ok) 1.0f else 0.4f
    }

    /** 账号页登录/注册互切：确认密码行、忘记密码、切换文案与按钮文案跟着变。 */
    private fun paintMode() {
        // The confirm-password row and register wording appear only on the account tab; on the
        // code tab the mode switch is hidden entirely.
        val reg = registerMode && !codeTab
        binding.password2.visibility = if (reg) View.VISIBLE else View.GONE
        binding.forgot.visibility = if (reg) View.GONE else View.VISIBLE
        binding.switchAuth.visibility = if (codeTab) View.GONE else View.VISIBLE
        binding.switchAuth.setText(if (reg) R.string.login_go_login else R.string.login_go_register)
        binding.cta.setText(if (reg) R.string.login_register else R.string.login_cta)
        paintCta()
    }

    /** 刷新验证码：接口返回 image(dataURL) + sid，登录时连同 sid 一起提交。
     * 后台拉图，回主线程贴图；离开页面/重入都用 generation 丢弃旧回调。 */
    private fun loadCaptcha() {
        // Pre-increment, so the captured generation equals the field right now; any later call or
        // onDestroy makes it stale.
        val generation = ++captchaGeneration
        val snapshot = session.snapshot()
        val sid = loginSid
        // The retry hint is shown while loading and hidden only once a decodable image arrives.
        binding.captchaRetry.visibility = View.VISIBLE
        thread(name = "braririo-captcha") {
            val payload = CatalogApi.captcha(sid, applicationContext)
            handler.post {
                if (isFinishing || isDestroyed || generation != captchaGeneration) return@post
                if (!session.isOwnerCurrent(snapshot)) return@post
                val bitmap = payload?.image
                    ?.let { decodeCaptcha(it) }
                // loginSid is replaced only together with a shown image; a failed fetch keeps the
                // previous sid and clears the image.
                if (payload != null && bitmap != null) {
                    loginSid = payload.token
                    binding.captchaRetry.visibility = View.GONE
                    binding.captchaImage.setImageBitmap(bitmap)
                } else {
                    binding.captchaImage.setImageDrawable(null)
                    binding.captchaRetry.visibility = View.VISIBLE
                }
            }
        }
    }

    /** 取 dataURL 中的 base64 部分解码；解不出来返回 null。 */
    private fun decodeCaptcha(dataUrl: String): Bitmap? {
        // e.g. "data:image/png;base64,<data>" keeps only "<data>"; a string without the marker
        // yields "" and returns null.
        val base64 = dataUrl.substringAfter("base64,", "")
        if (base64.isEmpty()) return null
        return try {
            // Base64.decode throws on malformed input and decodeByteArray returns null for bytes
            // that are not an image, so both cases end as null.
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * e.g. "10000000000" passes, while ten digits or a leading 2 fails.
     */
    private fun phoneOk(value: String): Boolean =
        value.length == 11 && value.all { it.isDigit() } && value.startsWith("1")

    companion object {
        private const val EXTRA_REGISTER = "register"

        // register defaults to false, so callers get login mode unless they ask for registration.
        fun intent(context: Context, register: Boolean = false): Intent =
            Intent(context, LoginActivity::class.java).putExtra(EXTRA_REGISTER, register)
    }
}
