/*
 * Drives the support, contact and help flows the way a user does under Robolectric. Each test gets
 * past the consent dialog and seeds users and tickets straight into StandIn.state and
 * Support.tickets. It then signs in through the real login screens and taps controls by their
 * visible labels. Results are checked on screen and in the server-side objects. Screens that load
 * over the network are awaited with loaded before any assertion. Accounts are switched inside one
 * MainActivity by signing out and in, and deeper screens are opened directly from their intent
 * factories.
 */
package com.braririo.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.braririo.app.Harness.all
import com.braririo.app.Harness.app
import com.braririo.app.Harness.click
import com.braririo.app.Harness.dialog
import com.braririo.app.Harness.launchAccepted
import com.braririo.app.Harness.next
import com.braririo.app.Harness.open
import com.braririo.app.Harness.rows
import com.braririo.app.Harness.settle
import com.braririo.app.Harness.signIn
import com.braririo.app.Harness.tap
import com.braririo.app.Harness.text
import com.braririo.app.Harness.texts
import com.braririo.app.Harness.toast
import com.braririo.app.Harness.until
import com.braririo.app.ui.ContactActivity
import com.braririo.app.ui.HelpCenterActivity
import com.braririo.app.ui.MainActivity
import com.braririo.app.ui.SupportActivity
import com.braririo.app.ui.SupportAgentsActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandIn
import standin.Support
import standin.Ticket
import java.util.UUID

/** Support tickets for customers and agents, agent management, contact and help. */
@RunWith(RobolectricTestRunner::class)
class SupportTest {
    /**
     * Resolves labels from the app's own string resources, so taps and assertions follow the app's
     * wording instead of copies of it.
     */
    private fun str(id: Int) = app.getString(id)

    /**
     * Returns the dialog's EditTexts in view-tree order; tests destructure this list, so the field
     * order in the dialog layout decides which variable gets which field.
     */
    private fun inputs(dialog: AlertDialog): List<EditText> = all(dialog.window!!.decorView)

    /**
     * Polls through until, which fails after 15 seconds, until both hold at once: the progress
     * view is GONE and no visible text equals support_loading. The screen must contain a view with
     * id progress or findViewById yields null and the check throws.
     */
    private fun loaded(screen: android.app.Activity) =
        until { screen.findViewById<View>(R.id.progress).visibility == View.GONE && texts(screen.window.decorView).none { it == str(R.string.support_loading) } }

    /**
     * Adds a ticket with a random id and the string "account" directly to Support.tickets, owned
     * by the named user's id; the user must already be added, or the !! throws.
     */
    private fun ticketFor(username: String, title: String) = Ticket(UUID.randomUUID().toString(), title, "account",
        StandIn.state.userNamed(username)!!.id).also { Support.tickets.add(it) }

    /**
     * Taps R.id.logout in MainActivity's window; the click asserts, so the logout view has to be
     * found there.
     */
    private fun signOut(main: MainActivity) = click(main.window.decorView, R.id.logout)

    /**
     * Takes the first EditText under the screen; on the ticket detail screen the tests treat it as
     * the reply box.
     */
    private fun field(root: View): EditText = all<EditText>(root).first()

    /** Opens the support screen that [from] asked for and waits for it to load. */
    private fun support(from: android.app.Activity): SupportActivity = next(from, SupportActivity::class.java).also { loaded(it) }

    @Test
    fun customerCreatesRepliesClosesAndPages() {
        val main = launchAccepted()
        StandIn.state.addUser("customer", "customer-pass")
        // Eleven tickets are seeded before sign-in; the list only counts all 11 titles after
        // support_more has been tapped and the screen has reloaded.
        repeat(11) { ticketFor("customer", "旧问题 $it") }
        signIn(main, "customer", "customer-pass")
        click(main.window.decorView, R.id.tab_msg)
        val list = support(main)
        tap(list.window.decorView, str(R.string.support_more))
        loaded(list)
        assertEquals(11, texts(list.window.decorView).count { it.startsWith("旧问题") })
        tap(list.window.decorView, str(R.string.support_create))
        val form = dialog()
        val (subject, body) = inputs(form)
        // Submitting with both fields empty must leave the form open with support_subject_required
        // on the subject, so the same fields can be filled and submitted again.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(str(R.string.support_subject_required), subject.error)
        subject.setText("订单交接问题")
        body.setText("账号还没有交接")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Creating the ticket opens the detail screen asynchronously; peek waits for the intent
        // without consuming it, so next can still take it.
        until { shadowOf(list).peekNextStartedActivity() != null }
        val detail = support(list)
        val root = detail.window.decorView
        assertTrue("订单交接问题" in texts(root) && "账号还没有交接" in texts(root))
        // An empty reply is refused on the field itself with support_body_required.
        tap(root, str(R.string.support_send))
        assertEquals(str(R.string.support_body_required), field(root).error)
        field(root).setText("补充说明")
        tap(root, str(R.string.support_send))
        loaded(detail)
        assertTrue("补充说明" in texts(root))
        tap(root, str(R.string.support_close))
        // Closing asks for confirmation first; the positive button confirms, and the screen
        // reloads before the closed-state help text is checked.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        loaded(detail)
        assertTrue(str(R.string.support_closed_help) in texts(root))
        // The created ticket is the last entry: 11 seeded plus 1 from the form makes it the 12th.
        assertEquals("closed", Support.tickets.last().status)
    }

    @Test
    fun agentClaimsRepliesClosesAndManagerAssigns() {
        val main = launchAccepted()
        StandIn.state.addUser("client", "client-pass")
        // The third argument gives the account the "agent" role; the workbench entry on the Me tab
        // is only expected to become visible for such an account.
        StandIn.state.addUser("agent", "agent-pass", "agent")
        val ticket = ticketFor("client", "找回失败")
        signIn(main, "agent", "agent-pass")
        val me = main.window.decorView
        until { me.findViewById<View>(R.id.support_workbench).visibility == View.VISIBLE }
        click(me, R.id.support_workbench)
        val bench = support(main)
        // The agent's workbench must not offer the "all" queue.
        assertFalse(str(R.string.support_queue_all) in texts(bench.window.decorView))
        tap(bench.window.decorView, str(R.string.support_queue_unassigned))
        loaded(bench)
        tap(bench.window.decorView, str(R.string.support_claim))
        until { shadowOf(bench).peekNextStartedActivity() != null }
        val detail = support(bench)
        val root = detail.window.decorView
        // ticket.assignee holds a user id, looked up in StandIn.state.users to confirm the claim
        // went to the agent.
        assertEquals("agent", StandIn.state.users[ticket.assignee]!!.username)
        field(root).setText("已为您处理")
        tap(root, str(R.string.support_send))
        loaded(detail)
        tap(root, str(R.string.support_close))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        loaded(detail)
        assertEquals("closed", ticket.status)
        assertTrue(ticket.messages.any { it.getString("author") == "agent" && it.getString("body") == "已为您处理" })

        signOut(main)
        signIn(main, "client", "client-pass")
        // The client opens the same ticket with false as the second argument, unlike the manager
        // below with true, and must see the agent's reply and the closed help text.
        val seen = open(SupportActivity::class.java, SupportActivity.intent(app, false, ticket.id))
        loaded(seen)
        assertTrue("已为您处理" in texts(seen.window.decorView) && str(R.string.support_closed_help) in texts(seen.window.decorView))

        signOut(main)
        // The manager account is not added in this test, so it has to exist in StandIn's starting
        // state.
        signIn(main, "manager", "manager-pass-1")
        val managed = open(SupportActivity::class.java, SupportActivity.intent(app, true, ticket.id))
        loaded(managed)
        tap(managed.window.decorView, str(R.string.support_assign))
        loaded(managed)
        val choices = dialog().listView
        // Picks the first entry of the assign list, falling back to the ListView itself when no
        // row has been laid out. The assignee becoming null shows that this first entry removes
        // the assignment.
        choices.performItemClick(choices.getChildAt(0) ?: choices, 0, 0)
        settle()
        loaded(managed)
        assertEquals(null, ticket.assignee)
        tap(managed.window.decorView, str(R.string.support_audit_title))
        // The audit must hold an entry ending with the claimed label, left by the agent's claim
        // earlier in this test.
        assertTrue(str(R.string.support_audit_claimed).let { label -> texts(managed.window.decorView).any { it.endsWith(label) } })
    }

    @Test
    fun managerCreatesAgentThatThenHasTheWorkbench() {
        val main = launchAccepted()
        signIn(main, "manager", "manager-pass-1")
        val agents = open(SupportAgentsActivity::class.java, SupportAgentsActivity.intent(app))
        loaded(agents)
        tap(agents.window.decorView, str(R.string.support_create_agent))
        val form = dialog()
        val (name, initial, confirm) = inputs(form)
        name.setText("helper")
        // "12345" is five characters; the refusal shows support_initial_password_required inside
        // the same dialog, so the dialog stays open for the second attempt.
        initial.setText("12345")
        confirm.setText("12345")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(str(R.string.support_initial_password_required) in texts(form.window!!.decorView))
        initial.setText("helper-pass")
        confirm.setText("helper-pass")
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits until the new agent appears in the list before checking its role on the server.
        until { "helper" in texts(agents.window.decorView) }
        assertEquals("agent", StandIn.state.userNamed("helper")!!.role)

        signOut(main)
        signIn(main, "helper", "helper-pass")
        // Signing in as the new agent must bring up the workbench entry, which shows the role took
        // effect.
        until { main.findViewById<View>(R.id.support_workbench).visibility == View.VISIBLE }
        signOut(main)
        signIn(main, "manager", "manager-pass-1")
        val again = open(SupportAgentsActivity::class.java, SupportAgentsActivity.intent(app))
        loaded(again)
        tap(again.window.decorView, str(R.string.support_set_role))
        val role = dialog()
        inputs(role).single().setText("helper")
        // Selects index 2 of the role spinner. The confirmation text below names
        // support_role_none, and the server role becomes "none", so index 2 is that role.
        all<android.widget.Spinner>(role.window!!.decorView).single().setSelection(2)
        role.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        val confirmRole = dialog()
        // A second dialog asks to confirm the change, with its body formatted from the username
        // and the chosen role's label.
        assertTrue(texts(confirmRole.window!!.decorView).contains(app.getString(R.string.support_confirm_role_body, "helper", str(R.string.support_role_none))))
        confirmRole.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        until { StandIn.state.userNamed("helper")!!.role == "none" }
    }

    @Test
    fun contactListsCopiesAndShowsEmptyState() {
        val main = launchAccepted()
        // Opened with goods number "100101", which the goods_no header must show through
        // catalog_consult_goods.
        val contact = open(ContactActivity::class.java, ContactActivity.intent(main, "100101"))
        val root = contact.window.decorView
        until { (root.findViewById<android.view.ViewGroup>(R.id.rows)).childCount > 0 }
        assertEquals(app.getString(R.string.catalog_consult_goods, "100101"), text(root, R.id.goods_no))
        assertEquals(View.GONE, root.findViewById<View>(R.id.empty).visibility)
        // Rows read label, full-width colon, value. Tapping the QQ row copies only the number to
        // the clipboard and shows the contact_copied toast.
        tap(root, str(R.string.contact_qq) + "：800100200")
        assertEquals(str(R.string.contact_copied), toast())
        assertEquals("800100200", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        // Tapping the Telegram row hands its link to another app as an ACTION_VIEW intent.
        tap(root, str(R.string.contact_telegram) + "：https://t.me/braririo_cs")
        assertEquals(Intent.ACTION_VIEW, shadowOf(contact).nextStartedActivity.action)

        // An empty contact object makes the next screen show its empty view; opening it without a
        // goods number hides goods_no.
        StandIn.state.contact = JSONObject()
        val empty = open(ContactActivity::class.java, ContactActivity.intent(main))
        until { empty.findViewById<View>(R.id.empty).visibility == View.VISIBLE }
        assertEquals(View.GONE, empty.findViewById<View>(R.id.goods_no).visibility)
    }

    @Test
    fun helpCenterTagsFilterFaqsAndConsult() {
        val main = launchAccepted()
        click(main.window.decorView, R.id.quick_help)
        val help = next(main, HelpCenterActivity::class.java)
        val root = help.window.decorView
        val tags = root.findViewById<RecyclerView>(R.id.tags)
        val faqs = root.findViewById<RecyclerView>(R.id.faqs)
        // Waits for exactly two tags; before any tag is tapped, the FAQ list shows the two FAQs
        // below.
        until { rows(tags).map { text(it, R.id.title) } == listOf("买号须知", "账号安全") }
        assertEquals(listOf("购买账号后如何交接？", "商品编号在哪里看？"), rows(faqs).map { text(it, R.id.title) })
        // Tapping the second tag narrows the FAQs to that tag's single entry.
        rows(tags)[1].performClick()
        settle()
        assertEquals(listOf("忘记密码怎么办？"), rows(faqs).map { text(it, R.id.title) })
        // Tapping a FAQ shows its answer in a dialog instead of opening a new screen.
        rows(faqs)[0].performClick()
        assertTrue("在登录页选择忘记密码，填写已验证的找回邮箱。" in texts(dialog().window!!.decorView))
        click(root, R.id.consult)
        // The consult button leads to ContactActivity.
        assertEquals(ContactActivity::class.java.name, shadowOf(help).nextStartedActivity.component?.className)
    }
}
