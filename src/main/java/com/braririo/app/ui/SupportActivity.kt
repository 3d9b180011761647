/*
 * Shows a signed-in user's support tickets, either as a customer list or as an agent workbench
 * with queues, plus a single ticket's detail with replies, status changes, assignment and an audit
 * trail. Every server call goes through request, which loads the session context on a worker
 * thread and then hands the result back on the UI thread only if it is still current. The render
 * methods rebuild binding.content from scratch each time, and actions such as claim, reply or
 * assign call reload when they succeed. The busy flag and the generation counter allow only one
 * request at a time, and onStop invalidates any request still in flight.
 */
package com.braririo.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.braririo.app.R
import com.braririo.app.data.SessionStore
import com.braririo.app.data.SupportApi
import com.braririo.app.data.SupportCapabilities
import com.braririo.app.data.SupportResult
import com.braririo.app.data.SupportTicket
import com.braririo.app.databinding.ActivitySupportBinding
import kotlin.concurrent.thread

class SupportActivity : AppCompatActivity() {
  companion object {
    private const val EXTRA_WORKBENCH = "support_workbench"
    private const val EXTRA_TICKET = "support_ticket"
    /**
     * An empty ticketId opens the list mode and a non-blank one opens that ticket's detail;
     * workbench selects the agent view and its permission check.
     */
    fun intent(context: Context, workbench: Boolean = false, ticketId: String = ""): Intent =
      Intent(context, SupportActivity::class.java)
        .putExtra(EXTRA_WORKBENCH, workbench)
        .putExtra(EXTRA_TICKET, ticketId)

    fun open(context: Context) {
      // A remote session opens this screen in list mode; otherwise the help page opens in a
      // browser instead.
      if (SessionStore(context).remote) context.startActivity(intent(context))
      else openGuest(context)
    }

    fun openGuest(context: Context) {
      // If no app can handle the view intent, a toast is shown rather than crashing.
      try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/support/")))
      } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, R.string.support_browser_missing, Toast.LENGTH_LONG).show()
      }
    }
  }

  private lateinit var binding: ActivitySupportBinding
  private lateinit var session: SessionStore
  /**
   * True from the start of a request until its current result arrives; request, reload and the
   * create dialog return early while it is set, so only one call runs at a time.
   */
  private var busy = false
  /**
   * Incremented by every request and by onStop; a result whose captured id no longer equals it is
   * discarded.
   */
  private var generation = 0
  private var workbench = false
  private var ticketId = ""
  /**
   * Holds "mine", "unassigned" or "all"; it is sent to the ticket list call only in workbench
   * mode.
   */
  private var queue = "mine"
  /**
   * The page number last returned by the server; loading more asks for page + 1.
   */
  private var page = 1
  /**
   * Replaced by the capabilities from each context call, even a failed one, and reset to defaults
   * by clearRestricted and by a workbench onStop.
   */
  private var capabilities = SupportCapabilities()
  private var tickets = emptyList<SupportTicket>()
  /**
   * Tracks the assignee chooser or the create dialog so onStop and clearRestricted can dismiss it.
   */
  private var activeDialog: AlertDialog? = null
  /**
   * The reply draft. It is saved under "reply" so it survives recreation, seeds the reply field in
   * renderDetail, and is cleared after a successful send or a restricted clear.
   */
  private var pendingReply = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivitySupportBinding.inflate(layoutInflater)
    setContentView(binding.root)
    session = SessionStore(this)
    workbench = intent.getBooleanExtra(EXTRA_WORKBENCH, false)
    ticketId = intent.getStringExtra(EXTRA_TICKET).orEmpty()
    // Restored before the first render, so the reply field shows the draft when the detail is
    // drawn.
    pendingReply = savedInstanceState?.getString("reply").orEmpty()
    binding.title.setText(if (workbench) R.string.support_workbench else R.string.support_title)
    binding.back.setOnClickListener { finish() }
    binding.refresh.setOnClickListener { reload() }
  }

  override fun onPostCreate(savedInstanceState: Bundle?) {
    super.onPostCreate(savedInstanceState)
    SupportUi.installInsets(this, binding.root, binding.scroll)
  }

  override fun onResume() {
    super.onResume()
    // Runs on every return to the screen, so a ticket claimed or edited elsewhere shows fresh data
    // when the user comes back.
    if (!session.remote) showSignedOut() else reload()
  }

  override fun onStop() {
    // Bumping the counter makes any in-flight result fail the generation check, and clearing busy
    // lets the reload from onResume start.
    generation += 1
    busy = false
    activeDialog?.dismiss()
    activeDialog = null
    // In workbench mode the agent data is dropped from views and memory while stopped, and
    // onResume rebuilds it.
    if (workbench) {
      binding.content.removeAllViews()
      capabilities = SupportCapabilities()
      tickets = emptyList()
    }
    super.onStop()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    outState.putString("reply", pendingReply)
    super.onSaveInstanceState(outState)
  }

  /**
   * Disables the UI, runs the context check and then the operation on a worker thread, then back
   * on the UI thread routes 401, 403 and 404 centrally and passes every other result, failed ones
   * included, to done.
   */
  private fun request(operation: (String) -> SupportResult, done: (SupportResult) -> Unit) {
    if (busy) return
    // A blank token shows the signed-out screen and starts no thread.
    val token = session.token.ifBlank { return showSignedOut() }
    busy = true
    // For example, if generation is 3 the id becomes 4; should onStop raise generation to 5 before
    // the worker finishes, the result for 4 is ignored.
    val id = ++generation
    binding.progress.visibility = View.VISIBLE
    binding.refresh.isEnabled = false
    SupportUi.enabled(binding.content, false)
    thread(name = "support-worker") {
      // The context is always fetched first; if it fails, that failure becomes the result and the
      // operation is skipped.
      val loaded = SupportApi.context(token)
      val result = if (!loaded.ok) loaded
        else if (workbench && !loaded.capabilities.workbench) {
          SupportResult(false, 403, getString(R.string.support_permission_changed), "permission_denied")
        } else operation(token)
      runOnUiThread {
        // Drop results of superseded requests or of a session that has since changed.
        if (isFinishing || isDestroyed || generation != id || session.token != token) return@runOnUiThread
        busy = false
        binding.progress.visibility = View.GONE
        binding.refresh.isEnabled = true
        SupportUi.enabled(binding.content, true)
        capabilities = loaded.capabilities
        when (result.httpStatus) {
          // An expired session logs out locally and switches to the signed-out screen.
          401 -> {
            session.logout()
            showSignedOut()
          }
          403, 404 -> clearRestricted(result.error)
          else -> done(result)
        }
      }
    }
  }

  /**
   * Without more it resets to page 1 and clears the list; with more it appends the next page to
   * the tickets already loaded.
   */
  private fun reload(more: Boolean = false) {
    if (busy) return
    if (!more) {
      page = 1
      tickets = emptyList()
      binding.content.removeAllViews()
    }
    val next = if (more) page + 1 else 1
    binding.status.setText(R.string.support_loading)
    request({ token ->
      if (ticketId.isNotBlank()) SupportApi.detail(token, ticketId)
      else SupportApi.tickets(token, next, if (workbench) queue else null)
    }) { result ->
      if (!result.ok) {
        binding.status.text = result.error
        // The retry button is added only when nothing is on screen, so a failed load of more pages
        // keeps the existing list.
        if (binding.content.childCount == 0) {
          binding.content.addView(SupportUi.button(this, getString(R.string.support_retry)) { reload() })
        }
        return@request
      }
      if (ticketId.isNotBlank()) renderDetail(result)
      else {
        // Merged pages drop repeated ids and keep the first occurrence: existing [A, B] plus page
        // [B, C] gives [A, B, C].
        tickets = if (more) (tickets + result.tickets).distinctBy { it.id } else result.tickets
        page = result.page
        renderList(result.hasNext)
      }
    }
  }

  private fun renderList(hasNext: Boolean) {
    binding.content.removeAllViews()
    binding.status.setText(if (workbench) R.string.support_workbench_help else R.string.support_customer_help)
    if (workbench) {
      // The "all" tab is offered only when the capabilities allow assigning.
      val tabs = listOf("mine" to R.string.support_queue_mine, "unassigned" to R.string.support_queue_unassigned)
        .let { if (capabilities.assign) it + ("all" to R.string.support_queue_all) else it }
      LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        // Each tab takes an equal share of the row's width; the current queue's tab gets true as
        // its third argument, and tapping a tab sets queue and reloads from page 1.
        tabs.forEach { (value, label) ->
          addView(SupportUi.button(context, getString(label), queue == value) { queue = value; reload() }
            .apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) })
        }
      }.also(binding.content::addView)
      if (capabilities.manageAgents) binding.content.addView(
        SupportUi.button(this, getString(R.string.support_manage_agents)) {
          startActivity(SupportAgentsActivity.intent(this))
        })
    } else binding.content.addView(
      SupportUi.button(this, getString(R.string.support_create), true) { createTicket() })
    if (tickets.isEmpty()) binding.content.addView(SupportUi.text(this, getString(R.string.support_empty), muted = true))
    tickets.forEach { item ->
      SupportUi.card(this).apply {
        addView(SupportUi.text(this@SupportActivity, item.title, 17f, true))
        addView(SupportUi.text(this@SupportActivity, "${SupportUi.category(context, item.category)} · ${SupportUi.status(context, item.status)}", muted = true))
        addView(SupportUi.text(this@SupportActivity, getString(R.string.support_updated, SupportUi.time(item.updatedAt)), 12f, muted = true))
        // Claim appears only for claimable tickets in the unassigned queue; a successful claim
        // opens that ticket's detail, and any other ticket gets a plain view button.
        if (item.canClaim && queue == "unassigned") {
          addView(SupportUi.button(this@SupportActivity, getString(R.string.support_claim), true) {
            request({ SupportApi.claim(it, item.id) }) { result ->
              if (result.ok) startActivity(Companion.intent(this@SupportActivity, workbench, item.id))
              else binding.status.text = result.error
            }
          })
        } else addView(SupportUi.button(this@SupportActivity, getString(R.string.support_view)) {
          startActivity(Companion.intent(this@SupportActivity, workbench, item.id))
        })
      }.also(binding.content::addView)
    }
    // The load-more button is shown only while the server reports further pages.
    if (hasNext) binding.content.addView(SupportUi.button(this, getString(R.string.support_more)) { reload(true) })
  }

  private fun renderDetail(result: SupportResult) {
    // A successful result without a ticket is treated like a restricted one and shows the
    // not-found message.
    val ticket = result.ticket ?: return clearRestricted(getString(R.string.support_not_found))
    binding.content.removeAllViews()
    binding.status.setText(R.string.support_safety_hint)
    SupportUi.card(this).apply {
      addView(SupportUi.text(this@SupportActivity, ticket.title, 20f, true))
      addView(SupportUi.text(this@SupportActivity, "${SupportUi.category(context, ticket.category)} · ${SupportUi.status(context, ticket.status)}", muted = true))
      addView(SupportUi.text(this@SupportActivity, getString(R.string.support_assignee, ticket.assigneeName.ifBlank { getString(R.string.support_unassigned) }), 13f, muted = true))
      addView(SupportUi.text(this@SupportActivity, getString(R.string.support_created, SupportUi.time(ticket.createdAt)), 12f, muted = true))
      if (ticket.canClaim) addView(SupportUi.button(this@SupportActivity, getString(R.string.support_claim), true) {
        // mutate reloads the detail after a successful claim.
        mutate { token -> SupportApi.claim(token, ticket.id) }
      })
      if (ticket.canAssign) addView(SupportUi.button(this@SupportActivity, getString(R.string.support_assign)) { chooseAssignee(ticket) })
      // A closed ticket is reopened by sending "open"; any other status is sent as "closed", and
      // both go through a confirmation dialog first.
      if (ticket.canChangeStatus) addView(SupportUi.button(this@SupportActivity, getString(if (ticket.status == "closed") R.string.support_reopen else R.string.support_close)) {
        AlertDialog.Builder(this@SupportActivity)
          .setTitle(if (ticket.status == "closed") R.string.support_reopen else R.string.support_close)
          .setMessage(if (ticket.status == "closed") R.string.support_reopen_help else R.string.support_close_help)
          .setNegativeButton(R.string.support_cancel, null)
          .setPositiveButton(R.string.support_confirm) { _, _ ->
            mutate { token -> SupportApi.changeStatus(token, ticket.id, if (ticket.status == "closed") "open" else "closed") }
          }.show()
      })
    }.also(binding.content::addView)

    result.messages.forEach { message ->
      SupportUi.card(this).apply {
        val role = getString(if (message.author == "agent") R.string.support_agent else R.string.support_customer)
        // The author's name is appended only when it is non-blank and differs from the role label,
        // so a name equal to the role shows the role alone.
        val name = message.authorName.takeIf { it.isNotBlank() && it != role }?.let { " · $it" }.orEmpty()
        addView(SupportUi.text(this@SupportActivity, "$role$name", 13f, true))
        addView(SupportUi.text(this@SupportActivity, message.body, 15f).apply { setTextIsSelectable(true) })
        addView(SupportUi.text(this@SupportActivity, SupportUi.time(message.createdAt), 12f, muted = true))
      }.also(binding.content::addView)
    }

    if (ticket.canReply) {
      SupportUi.card(this).apply {
        val input = SupportUi.input(context, getString(R.string.support_reply_hint), 4_000, true).apply {
          setText(pendingReply)
          addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Every edit updates the draft, so onSaveInstanceState always has the latest text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { pendingReply = s?.toString().orEmpty() }
            override fun afterTextChanged(s: Editable?) = Unit
          })
        }
        addView(input)
        addView(SupportUi.button(this@SupportActivity, getString(R.string.support_send), true) {
          val body = input.text.toString().trim()
          // A blank reply, after trimming, shows a field error and sends nothing.
          if (body.isBlank()) return@button input.setError(getString(R.string.support_body_required))
          request({ token -> SupportApi.reply(token, ticket.id, body) }) { reply ->
            if (reply.ok) {
              // The draft is cleared before reload so the rebuilt reply field starts empty.
              pendingReply = ""
              reload()
            } else binding.status.text = reply.error
          }
        })
      }.also(binding.content::addView)
    } else binding.content.addView(SupportUi.text(this, getString(
      if (ticket.status == "closed") R.string.support_closed_help else R.string.support_cannot_reply), muted = true))

    // The audit card needs the assign capability and at least one event; it starts hidden, and the
    // button toggles its visibility.
    if (capabilities.assign && result.audit.isNotEmpty()) {
      val audit = SupportUi.card(this).apply {
        visibility = View.GONE
        addView(SupportUi.text(this@SupportActivity, getString(R.string.support_audit_title), 16f, true))
        result.audit.forEach { event ->
          val action = when (event.action) {
            "ticket_created" -> R.string.support_audit_created
            "message_added" -> R.string.support_audit_message
            "status_changed" -> R.string.support_audit_status
            "ticket_assigned" -> R.string.support_audit_assigned
            "ticket_claimed" -> R.string.support_audit_claimed
            else -> R.string.support_audit_updated
          }
          var detail = getString(action)
          // Status changes show the before and after labels in place of the generic action text.
          if (event.action == "status_changed") detail = "${SupportUi.status(context, event.before)} → ${SupportUi.status(context, event.after)}"
          addView(SupportUi.text(this@SupportActivity, "${SupportUi.time(event.createdAt)} · $detail", 13f, muted = true))
        }
      }
      binding.content.addView(SupportUi.button(this, getString(R.string.support_audit_title)) {
        audit.visibility = if (audit.visibility == View.VISIBLE) View.GONE else View.VISIBLE
      })
      binding.content.addView(audit)
    }
  }

  /**
   * Runs an operation that changes the ticket, reloads the current view on success, and otherwise
   * shows the error in the status line.
   */
  private fun mutate(operation: (String) -> SupportResult) = request(operation) { result ->
    if (result.ok) reload() else binding.status.text = result.error
  }

  private fun chooseAssignee(ticket: SupportTicket) = request({ SupportApi.agents(it) }) { result ->
    if (!result.ok) return@request let { binding.status.text = result.error }
    val agents = result.agents
    // Index 0 is the unassign entry, so agent labels start at index 1; a blank name falls back to
    // the username.
    val labels = listOf(getString(R.string.support_unassign)) + agents.map { "${it.name.ifBlank { it.username }} (${it.username})" }
    activeDialog = AlertDialog.Builder(this)
      .setTitle(R.string.support_assign)
      .setItems(labels.toTypedArray()) { _, index ->
        mutate { token -> SupportApi.assign(token, ticket.id, agents.getOrNull(index - 1)?.id) }
      }.setNegativeButton(R.string.support_cancel, null).show()
  }

  /**
   * Builds a dialog with subject, category, body and status fields and submits the new ticket
   * through request.
   */
  private fun createTicket() {
    val layout = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(SupportUi.dp(context, 20), 0, SupportUi.dp(context, 20), 0)
    }
    layout.addView(SupportUi.text(this, getString(R.string.support_safety_hint), 13f, muted = true))
    val subject = SupportUi.input(layout.context, getString(R.string.support_subject_hint), 120)
    // The spinner labels come from this list in the same order, so the selected position maps
    // straight back to the category key.
    val categories = listOf("general", "account", "product", "privacy")
    val category = Spinner(layout.context).apply {
      adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
        categories.map { SupportUi.category(context, it) })
    }
    val body = SupportUi.input(layout.context, getString(R.string.support_body_hint), 4_000, true)
    val status = SupportUi.text(layout.context, "", 13f, muted = true)
    layout.addView(subject)
    layout.addView(category)
    layout.addView(body)
    layout.addView(status)
    // The positive button gets a null handler here and a real listener once the dialog is shown,
    // so a failed check does not dismiss the dialog.
    val dialog = AlertDialog.Builder(this).setTitle(R.string.support_create).setView(ScrollView(this).apply { addView(layout) })
      .setNegativeButton(R.string.support_cancel, null).setPositiveButton(R.string.support_submit, null).create()
    activeDialog = dialog
    dialog.setOnShowListener {
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
        val requestSubject = subject.text.toString().trim()
        val requestBody = body.text.toString().trim()
        if (requestSubject.isBlank()) return@setOnClickListener subject.setError(getString(R.string.support_subject_required))
        if (requestBody.isBlank()) return@setOnClickListener body.setError(getString(R.string.support_body_required))
        // Checked after validation so field errors still show while another request is running.
        if (busy) return@setOnClickListener
        // The dialog cannot be cancelled or its buttons pressed while the request runs; the result
        // callback unlocks them again.
        dialog.setCancelable(false)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled = false
        status.setText(R.string.support_sending)
        request({ SupportApi.create(it, requestSubject, requestBody, categories[category.selectedItemPosition]) }) { result ->
          dialog.setCancelable(true)
          dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
          dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled = true
          if (result.ok) {
            dialog.dismiss()
            val created = result.ticket?.id.orEmpty()
            // A returned id opens the new ticket's detail; without an id the list is reloaded
            // instead.
            if (created.isNotBlank()) startActivity(Companion.intent(this, false, created)) else reload()
          } else status.text = result.error
        }
      }
    }
    dialog.show()
  }

  /**
   * Used for 403 and 404 results, a missing ticket and sign-out: it dismisses any dialog, drops
   * all loaded data and the draft, and leaves a message and a back button; a null or blank message
   * falls back to the permission-changed text.
   */
  private fun clearRestricted(message: String?) {
    activeDialog?.dismiss()
    capabilities = SupportCapabilities()
    pendingReply = ""
    tickets = emptyList()
    binding.content.removeAllViews()
    binding.status.text = message.orEmpty().ifBlank { getString(R.string.support_permission_changed) }
    binding.content.addView(SupportUi.button(this, getString(R.string.back)) { finish() })
  }

  private fun showSignedOut() {
    // The clear adds the back button first, then login and guest-help buttons are added below it.
    clearRestricted(getString(R.string.support_login_required))
    binding.content.addView(SupportUi.button(this, getString(R.string.account_login), true) {
      startActivity(LoginActivity.intent(this))
    })
    binding.content.addView(SupportUi.button(this, getString(R.string.support_guest)) { openGuest(this) })
  }
}
