/*
 * Drives the account screens end to end under Robolectric against StandIn, checking both the
 * widgets and StandIn's recorded state. Each test starts from a Harness launch helper, walks the
 * UI with click and type, and uses until wherever a result arrives asynchronously. Toasts and
 * texts are compared with string resources, or with literal server messages where the reply text
 * comes from StandIn. Before reading or typing captcha(), each test waits for captcha_retry to be
 * GONE.
 */
package com.braririo.app

import android.view.View
import com.braririo.app.Harness.app
import com.braririo.app.Harness.captcha
import com.braririo.app.Harness.click
import com.braririo.app.Harness.launchAccepted
import com.braririo.app.Harness.launchSignedIn
import com.braririo.app.Harness.next
import com.braririo.app.Harness.open
import com.braririo.app.Harness.returnToMain
import com.braririo.app.Harness.signIn
import com.braririo.app.Harness.text
import com.braririo.app.Harness.toast
import com.braririo.app.Harness.type
import com.braririo.app.Harness.until
import com.braririo.app.data.SessionStore
import com.braririo.app.ui.LoginActivity
import com.braririo.app.ui.PasswordChangeActivity
import com.braririo.app.ui.RecoveryEmailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandIn

/** Login and register, the Me tab, password change and the recovery email. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A getter, not a stored field: each access builds a new SessionStore, so assertions read the
     * state after the latest action.
     */
    private val session get() = SessionStore(app)

    @Test
    fun registerChecksEachFieldThenSignsIn() {
        val main = launchAccepted()
        click(main.window.decorView, R.id.tab_me)
        click(main.window.decorView, R.id.login)
        val login = next(main, LoginActivity::class.java)
        val root = login.window.decorView
        val retry = root.findViewById<View>(R.id.captcha_retry)
        until { retry.visibility == View.GONE }
        click(root, R.id.switch_auth)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.password2).visibility)
        assertEquals(app.getString(R.string.login_register), text(root, R.id.cta))
        // Taps submit and expects exactly this message as the latest toast; the steps below fix
        // one field at a time, so each call proves the next check in order.
        fun submitShows(message: Int) {
            click(root, R.id.cta)
            assertEquals(app.getString(message), toast())
        }
        // The proven order of checks is agreement, username, password length, password match, then
        // captcha.
        submitShows(R.string.login_agree_first)
        click(root, R.id.agree)
        submitShows(R.string.login_user_bad)
        type(root, R.id.phone, "newbie")
        type(root, R.id.password, "short")
        submitShows(R.string.login_pwd_bad)
        type(root, R.id.password, "secret-1")
        type(root, R.id.password2, "secret-2")
        submitShows(R.string.login_pwd2_bad)
        type(root, R.id.password2, "secret-1")
        submitShows(R.string.login_captcha_bad)
        until { retry.visibility == View.GONE }
        click(root, R.id.captcha_box)
        until { retry.visibility == View.GONE }
        val first = captcha()
        // Types a value that is sure to differ from the captcha shown, so the server-side check
        // fails.
        type(root, R.id.captcha, if (first == "ZZZZ") "YYYY" else "ZZZZ")
        click(root, R.id.cta)
        // The wrong captcha gives the server's error toast and a new captcha; waiting for retry to
        // be GONE again ensures the new one is loaded before it is typed.
        until { toast() == "验证码错误" && retry.visibility == View.GONE }
        type(root, R.id.captcha, captcha())
        click(root, R.id.cta)
        until { login.isFinishing }
        assertEquals(app.getString(R.string.login_register_ok), toast())
        // remote true marks a server session, and StandIn must now hold the new user under the
        // stored user id.
        assertTrue(session.remote)
        assertEquals("newbie", StandIn.state.users[session.userId.toLong()]!!.username)
    }

    @Test
    fun codeTabOneKeyAndLinksStayLocal() {
        val main = launchAccepted()
        val login = open(LoginActivity::class.java, LoginActivity.intent(main))
        val root = login.window.decorView
        click(root, R.id.tab_code)
        click(root, R.id.agree)
        // 23800001234 is refused as a phone number, while 13800001234 below is accepted.
        type(root, R.id.phone, "23800001234")
        click(root, R.id.send_code)
        assertEquals(app.getString(R.string.login_phone_bad), toast())
        type(root, R.id.phone, "13800001234")
        click(root, R.id.send_code)
        // After a valid number, the send button turns into a countdown label starting at 60.
        assertEquals(app.getString(R.string.login_code_wait, 60), text(root, R.id.send_code))
        type(root, R.id.code, "12345")
        click(root, R.id.cta)
        // A five-digit code is refused; the six-digit one below signs in.
        assertEquals(app.getString(R.string.login_code_bad), toast())
        type(root, R.id.code, "123456")
        click(root, R.id.cta)
        assertTrue(login.isFinishing)
        // Code login stays local: remote is false, and the user id is built from the phone number,
        // KS001234 for 13800001234.
        assertFalse(session.remote)
        assertEquals("KS001234", session.userId)

        val again = open(LoginActivity::class.java, LoginActivity.intent(main))
        click(again.window.decorView, R.id.forgot)
        assertEquals(RecoveryEmailActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
        click(again.window.decorView, R.id.agree)
        click(again.window.decorView, R.id.one_key)
        // One-key login stores the one_key_phone resource as the session's phone.
        assertEquals(app.getString(R.string.one_key_phone), session.getPhone())
    }

    @Test
    fun meTabShowsSignedInFaceStaysThroughResumesAndLogsOut() {
        val main = launchAccepted()
        val root = main.window.decorView
        click(root, R.id.tab_me)
        assertEquals(app.getString(R.string.me_guest), text(root, R.id.nick))
        assertEquals(View.GONE, root.findViewById<View>(R.id.security_actions).visibility)
        signIn(main, "buyer", "buyer-pass-1")
        // Two trips away and back check that the Me tab keeps the signed-in face across resumes.
        repeat(2) { returnToMain() }
        until { text(root, R.id.nick) == "老买家" }
        assertTrue(session.remote)
        assertEquals(app.getString(R.string.me_uid, session.userId), text(root, R.id.uid))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.security_actions).visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.support_workbench).visibility)
        // The favourites count loads asynchronously; 2 is what StandIn holds for buyer.
        until { text(root, R.id.stat_fav_value) == "2" }
        click(root, R.id.uid_row)
        assertEquals(app.getString(R.string.me_id_copied), toast())
        // nextStartedActivity consumes each intent, so each check sees only the screen started by
        // its own click.
        for ((entry, screen) in listOf(R.id.password to PasswordChangeActivity::class.java,
            R.id.recovery_email to RecoveryEmailActivity::class.java, R.id.about to com.braririo.app.ui.AboutActivity::class.java,
            R.id.contact to com.braririo.app.ui.ContactActivity::class.java, R.id.favorites to com.braririo.app.ui.CollectionActivity::class.java)) {
            click(root, entry)
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component?.className)
        }
        val token = session.token
        click(root, R.id.logout)
        assertEquals(app.getString(R.string.me_guest), text(root, R.id.nick))
        // The nickname resets at once, while the server session is revoked later, hence the wait
        // on StandIn's sessions.
        until { token !in StandIn.state.sessions }
    }

    @Test
    fun passwordChangeThenOnlyTheNewPasswordSignsIn() {
        val main = launchSignedIn("changer", "first-pass")
        val change = open(PasswordChangeActivity::class.java, PasswordChangeActivity.intent(main))
        val root = change.window.decorView
        until { root.findViewById<View>(R.id.captcha_retry).visibility == View.GONE }
        type(root, R.id.old_password, "first-pass")
        type(root, R.id.new_password, "second-pass")
        // The one-character mismatch is reported without any wait, before the captcha is even
        // filled.
        type(root, R.id.new_password2, "second-pas")
        click(root, R.id.cta)
        assertEquals(app.getString(R.string.login_pwd2_bad), toast())
        type(root, R.id.new_password2, "second-pass")
        type(root, R.id.captcha, captcha())
        click(root, R.id.cta)
        until { change.isFinishing }
        assertEquals(app.getString(R.string.pwd_ok), toast())
        assertTrue(session.remote)

        click(main.window.decorView, R.id.logout)
        // The old password no longer gives a remote session; the new one does.
        signIn(main, "changer", "first-pass")
        assertFalse(session.remote)
        signIn(main, "changer", "second-pass")
        assertTrue(session.remote)
    }

    @Test
    fun recoveryEmailBindThenResetRequest() {
        val main = launchSignedIn("binder", "binder-pass")
        // true opens the bind form for the signed-in user; the same screen opened after logout
        // below is the reset form, with no password field.
        val bind = open(RecoveryEmailActivity::class.java, RecoveryEmailActivity.intent(main, true))
        val root = bind.window.decorView
        until { text(root, R.id.status) == app.getString(R.string.recovery_unbound) }
        until { root.findViewById<View>(R.id.captcha_retry).visibility == View.GONE }
        type(root, R.id.email, "not-an-email")
        click(root, R.id.cta)
        assertEquals(app.getString(R.string.recovery_email_invalid), toast())
        type(root, R.id.email, "binder@mail.example")
        type(root, R.id.password, "binder-pass")
        type(root, R.id.captcha, captcha())
        click(root, R.id.cta)
        until { text(root, R.id.status) == "验证邮件已发送至 binder@mail.example" }
        // Tapping the status reloads the binding, which now reports pending for the address.
        click(root, R.id.status)
        until { text(root, R.id.status) == app.getString(R.string.recovery_pending, "binder@mail.example") }

        click(main.window.decorView, R.id.logout)
        val reset = open(RecoveryEmailActivity::class.java, RecoveryEmailActivity.intent(main))
        val resetRoot = reset.window.decorView
        until { resetRoot.findViewById<View>(R.id.cta).isEnabled && resetRoot.findViewById<View>(R.id.captcha_retry).visibility == View.GONE }
        assertEquals(View.GONE, resetRoot.findViewById<View>(R.id.password).visibility)
        type(resetRoot, R.id.email, "buyer@mail.example")
        type(resetRoot, R.id.captcha, captcha())
        click(resetRoot, R.id.cta)
        // The reply does not reveal whether the email is bound, so the outbox check confirms that
        // a reset mail was queued for buyer's address.
        until { text(resetRoot, R.id.status) == "如果该邮箱已绑定账号，重置邮件已发出" }
        assertTrue(StandIn.state.outbox.any { it.startsWith("to buyer@mail.example: reset") })
    }
}
