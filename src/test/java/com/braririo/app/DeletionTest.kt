/*
 * Covers account deletion and the visit-statistics page against StandIn. deletionScreen opens the
 * deletion screen from the Me page and waits for its form; submit ticks the acknowledgement, types
 * a password and taps submit. Tests check the screens, the local session and StandIn's users,
 * sessions and Deletion.operations.
 */
package com.braririo.app

import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.CheckBox
import com.braririo.app.Harness.app
import com.braririo.app.Harness.click
import com.braririo.app.Harness.dialog
import com.braririo.app.Harness.launch
import com.braririo.app.Harness.launchAccepted
import com.braririo.app.Harness.launchSignedIn
import com.braririo.app.Harness.next
import com.braririo.app.Harness.open
import com.braririo.app.Harness.signIn
import com.braririo.app.Harness.text
import com.braririo.app.Harness.texts
import com.braririo.app.Harness.type
import com.braririo.app.Harness.until
import com.braririo.app.data.SessionStore
import com.braririo.app.ui.AccountDeletionActivity
import com.braririo.app.ui.AccountDeletionNavigation
import com.braririo.app.ui.MainActivity
import com.braririo.app.ui.VisitStatsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Deletion
import standin.StandIn

/** Account deletion and visit statistics. */
@RunWith(RobolectricTestRunner::class)
class DeletionTest {
    private val session get() = SessionStore(app)

    private fun deletionScreen(main: MainActivity): AccountDeletionActivity {
        click(main.window.decorView, R.id.delete_account)
        val screen = next(main, AccountDeletionActivity::class.java)
        // Waiting for the form keeps callers from typing into the screen before it is shown.
        until { screen.findViewById<View>(R.id.form).visibility == View.VISIBLE }
        return screen
    }

    private fun submit(screen: AccountDeletionActivity, password: String) {
        val root = screen.window.decorView
        // Set directly rather than clicked, so the box ends up checked whatever its prior state.
        root.findViewById<CheckBox>(R.id.acknowledge).isChecked = true
        type(root, R.id.password, password)
        click(root, R.id.submit)
    }

    @Test
    fun wrongPasswordThenDeletionSendsHomeAndSignInFails() {
        val main = launchSignedIn("leaver", "leaver-pass")
        val screen = deletionScreen(main)
        val root = screen.window.decorView
        assertEquals(app.getString(R.string.account_delete_target, "leaver"), text(root, R.id.account))
        assertTrue(text(root, R.id.effects).startsWith("• "))
        submit(screen, "wrong-pass")
        until { text(root, R.id.status) == "密码错误" }
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.form).visibility)
        // A failed attempt clears the acknowledgement, so every retry must tick it again, which
        // submit does.
        assertFalse(root.findViewById<CheckBox>(R.id.acknowledge).isChecked)

        submit(screen, "leaver-pass")
        // Success shows as the restart intent carrying RESET true; peek leaves the intent in place
        // for next() below.
        until { shadowOf(screen).peekNextStartedActivity()?.getBooleanExtra(AccountDeletionNavigation.RESET, false) == true }
        assertNull(StandIn.state.userNamed("leaver"))
        assertFalse(session.remote)
        val home = next(screen, MainActivity::class.java)
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.main_content) != null)
        // The new MainActivity shows a filled main page with the completion dialog over it.
        assertTrue(texts(dialog().window!!.decorView).contains(app.getString(R.string.account_delete_completed)))

        signIn(home, "leaver", "leaver-pass")
        // Signing in as the deleted user leaves the session local.
        assertFalse(session.remote)
    }

    @Test
    fun pendingDeletionIsResumedAtStart() {
        val main = launchSignedIn("pending", "pending-pass")
        val screen = deletionScreen(main)
        // single() also asserts that opening the screen created exactly one operation.
        val operation = Deletion.operations.values.single()
        // With StandIn stopped the submit cannot be confirmed; finally restarts StandIn even when
        // the wait fails.
        StandIn.stop()
        try {
            submit(screen, "pending-pass")
            until { text(screen.window.decorView, R.id.status) == app.getString(R.string.account_delete_unconfirmed) }
        } finally {
            StandIn.start()
        }
        screen.finish()
        val restarted = launch()
        // A fresh launch finds the unconfirmed operation and passes its id on to the deletion
        // screen.
        assertEquals(operation.id, shadowOf(restarted).peekNextStartedActivity().getStringExtra("deletion_operation"))
        val resumed = next(restarted, AccountDeletionActivity::class.java)
        until { resumed.findViewById<View>(R.id.form).visibility == View.VISIBLE }
        // The operation is still pending until the password is submitted again.
        assertEquals("pending", operation.state)
        submit(resumed, "pending-pass")
        until { operation.state == "completed" }
        assertNull(StandIn.state.userNamed("pending"))
    }

    @Test
    fun visitStatsOpensOnlyForASignedInSession() {
        val main = launchAccepted()
        val guest = open(VisitStatsActivity::class.java, VisitStatsActivity.intent(app))
        // A guest's stats screen finishes at once.
        assertTrue(guest.isFinishing)

        signIn(main, "buyer", "buyer-pass-1")
        val stats = open(VisitStatsActivity::class.java, VisitStatsActivity.intent(app))
        val page = stats.findViewById<WebView>(R.id.page)
        until { shadowOf(page).lastLoadedUrl != null }
        assertEquals("https://app.example/visits/", shadowOf(page).lastLoadedUrl)
        // The page receives the session token as a sessionid cookie for the site.
        assertEquals("sessionid=${session.token}", CookieManager.getInstance().getCookie("https://app.example"))

        // Once the token is dropped on the server, the next open finishes; until is used because
        // that check completes asynchronously.
        StandIn.state.sessions.remove(session.token)
        val refused = open(VisitStatsActivity::class.java, VisitStatsActivity.intent(app))
        until { refused.isFinishing }
    }
}
