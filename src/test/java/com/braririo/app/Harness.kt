package com.braririo.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.braririo.app.ui.LoginActivity
import com.braririo.app.ui.MainActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandIn

/** Helpers that drive the app the way a user does: from the launcher, through its screens. */
object Harness {
    val app: BraririoApp get() = RuntimeEnvironment.getApplication() as BraririoApp

    /** The last launched MainActivity's controller, to pause and resume it. */
    lateinit var main: ActivityController<MainActivity>

    /** Launches MainActivity from the launcher intent, as the phone does. */
    fun launch(): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return main.get()
    }

    /** The user comes back to MainActivity from another screen. */
    fun returnToMain() {
        main.pause().stop().restart().start().resume()
        settle()
    }

    /** Launches the app and accepts the consent dialog: the home tab shows. */
    fun launchAccepted(serve: Boolean = true): MainActivity {
        if (serve) StandIn.start()
        val main = launch()
        button(dialog(), AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        return main
    }

    /** Launches the app and signs in a new stand-in account. */
    fun launchSignedIn(username: String, password: String): MainActivity {
        val main = launchAccepted()
        StandIn.state.addUser(username, password)
        signIn(main, username, password)
        return main
    }

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun button(dialog: AlertDialog, which: Int): View = dialog.getButton(which)

    /** Runs the main looper until [done] holds, while background threads answer. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out waiting", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    fun settle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the activity that [from] last asked for, and returns it. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertTrue("expected ${type.simpleName}, got ${intent?.component}", intent?.component?.className == type.name)
        return open(type, intent)
    }

    /** Lays [list] out and returns its rows. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20_000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Starts [type] with [intent], as another screen or a caller would. */
    fun <T : Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().get().also { settle() }

    fun type(view: View, id: Int, value: String) {
        view.findViewById<TextView>(id).text = value
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The code of the last captcha the stand-in drew, as the user reads it off the image. */
    fun captcha(): String = StandIn.state.lastCaptcha!!.captcha

    /**
     * Signs in through the Me tab's login entry and LoginActivity, as a user does, and comes back to
     * MainActivity; a refused sign-in leaves LoginActivity with the server's message.
     */
    fun signIn(main: MainActivity, username: String, password: String) {
        click(main.window.decorView, R.id.tab_me)
        click(main.window.decorView, R.id.login)
        val login = next(main, LoginActivity::class.java)
        val root = login.window.decorView
        click(root, R.id.agree)
        type(root, R.id.phone, username)
        type(root, R.id.password, password)
        val retry = root.findViewById<View>(R.id.captcha_retry)
        until { retry.visibility == View.GONE }
        type(root, R.id.captcha, captcha())
        ShadowToast.reset()
        click(root, R.id.cta)
        // A refusal loads a new captcha; it lands before the next login screen draws its own.
        until { login.isFinishing || toast() == "用户名、密码或验证码错误" && retry.visibility == View.GONE }
        login.finish()
        returnToMain()
    }

    /** Every visible text under [view], in order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** Every view of type [T] under [view], in order. */
    inline fun <reified T : View> all(view: View): List<T> = descendants(view).filterIsInstance<T>()

    /** [view] and every view under it, in order. */
    fun descendants(view: View): List<View> =
        listOf(view) + ((view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { descendants(g.getChildAt(it)) } } ?: emptyList())

    /** Taps the visible control labelled [label] under [view]. */
    fun tap(view: View, label: String) {
        fun find(v: View): View? = when {
            v.visibility != View.VISIBLE -> null
            v is TextView && v.text.toString() == label -> v
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        assertTrue("no control labelled $label", find(view)?.performClick() == true)
        settle()
    }

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

    fun click(view: View, id: Int) {
        assertTrue(view.findViewById<View>(id).performClick())
        settle()
    }
}
