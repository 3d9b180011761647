/*
 * Runs an account-deletion screen. It loads a server preview for the signed-in session, takes a
 * password and an acknowledgement, submits the deletion, and follows up on a saved operation by
 * polling its status. Network calls run on background threads. Each request takes a new generation
 * number, and its result reaches the UI only if that number is still the latest and the activity
 * is alive. The operation is stored with AccountDeletionStore.begin before the delete call, so a
 * later resume can still follow an operation whose outcome is unknown. Completions go through
 * acceptCompleted, which marks them, clears local state and navigates away.
 */
package com.braririo.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.braririo.app.R
import com.braririo.app.data.AccountDeletionPolicy
import com.braririo.app.data.AccountDeletionPreview
import com.braririo.app.data.AccountDeletionResult
import com.braririo.app.data.AccountDeletionStore
import com.braririo.app.data.CatalogApi
import com.braririo.app.data.DeletionProof
import com.braririo.app.data.PrivacyConsent
import com.braririo.app.data.SavedAccountDeletion
import com.braririo.app.data.SessionSnapshot
import com.braririo.app.data.SessionStore
import com.braririo.app.databinding.ActivityAccountDeletionBinding
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class AccountDeletionActivity : AppCompatActivity() {
    companion object {
        /**
         * Intent extra key holding the id of a stored deletion operation to resume.
         */
        private const val OPERATION = "deletion_operation"
        /**
         * Shared by every instance in the process. It holds operation ids whose delete call is in
         * flight: submit adds an id, and the finally block removes it whether the call returns or
         * throws.
         */
        private val submitting: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /**
         * Without an id, onCreate falls back to the stored operation for the signed-in user, or to
         * the store's resume candidate.
         */
        fun intent(context: Context, operationId: String? = null): Intent =
            Intent(context, AccountDeletionActivity::class.java).apply {
                operationId?.let { putExtra(OPERATION, it) }
            }
    }

    private lateinit var binding: ActivityAccountDeletionBinding
    private lateinit var session: SessionStore
    /**
     * Bumped by loadPreview, submit and checkStatus, and compared in live. For example, a preview
     * started as 3 is dropped if checkStatus has since raised this to 4.
     */
    private var generation = 0
    /**
     * True while a background request is outstanding. onResume skips reloading while it is set,
     * and leave asks before finishing.
     */
    private var busy = false
    private var saved: SavedAccountDeletion? = null
    private var preview: AccountDeletionPreview? = null
    /**
     * The session the shown preview was loaded for. submit and paintEnabled require
     * session.isCurrent on it, so a preview never applies to a different login.
     */
    private var preparedSession: SessionSnapshot? = null
    /**
     * Set when the preview was loaded through recheck. It makes selectedProof use the fresh
     * preview proof, and it is passed on to begin.
     */
    private var replaceUnknown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountDeletionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        session = SessionStore(this)
        val requested = intent.getStringExtra(OPERATION)
        // Resolution order: the id from the intent, then the stored operation for the signed-in
        // user when remote, then the resume candidate.
        saved = requested?.let { AccountDeletionStore.find(this, it) }
            ?: if (session.remote) {
                AccountDeletionStore.forUser(this, session.userId)
            } else {
                AccountDeletionStore.resumeCandidate(this)
            }

        binding.back.setOnClickListener { leave() }
        binding.submit.setOnClickListener { submit() }
        binding.retry.setOnClickListener {
            if (saved != null) checkStatus() else loadPreview()
        }
        // Not signed in opens login. The same user, or no saved operation, reloads the preview in
        // replacing mode. A saved operation for another user only shows a message.
        binding.recheck.setOnClickListener {
            if (!session.remote) {
                startActivity(LoginActivity.intent(this))
            } else if (saved == null || saved?.userId == session.userId) {
                loadPreview(replacing = true)
            } else {
                message(R.string.account_delete_other_account)
            }
        }
        binding.support.setOnClickListener { SupportActivity.open(this) }
        binding.acknowledge.setOnCheckedChangeListener { _, _ -> paintEnabled() }
        binding.password.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(editable: Editable?) = paintEnabled()
        })
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = leave()
        })

        // The form stays hidden until a preview with canDelete arrives.
        binding.form.visibility = View.GONE
        binding.sharedClear.isChecked = saved?.clearLegacy == true
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        SupportUi.installInsets(this, binding.root, binding.scroller)
    }

    override fun onResume() {
        super.onResume()
        // Consent and a recorded completion are checked first on every resume, so neither case
        // ever starts a request.
        if (!PrivacyConsent.accepted(this)) {
            AccountDeletionNavigation.goHome(this)
            return
        }
        if (AccountDeletionStore.hasCompletion(this)) {
            AccountDeletionNavigation.completed()
            return
        }
        // Starting another request here would bump generation and cause the running request's
        // result to be discarded.
        if (busy) return
        // Re-reads the saved operation by id in case it changed or disappeared while paused. If it
        // is gone, the same fallback as onCreate applies.
        saved = saved?.let { AccountDeletionStore.find(this, it.proof.operationId) }
            ?: if (session.remote) AccountDeletionStore.forUser(this, session.userId) else AccountDeletionStore.resumeCandidate(this)
        // An operation owned by another user hides the form and the preview details; checkStatus
        // then follows that operation.
        if (saved != null && saved?.userId != session.userId) {
            binding.account.setText(R.string.account_delete_previous_operation)
            binding.effects.text = ""
            binding.retention.text = ""
            binding.form.visibility = View.GONE
        }
        if (saved == null) loadPreview() else checkStatus()
    }

    /**
     * Password and acknowledgement are wiped whenever the screen leaves the foreground, so a
     * returning user must enter both again.
     */
    override fun onPause() {
        binding.password.text?.clear()
        binding.acknowledge.isChecked = false
        super.onPause()
    }

    private fun loadPreview(replacing: Boolean = false) {
        val snapshot = session.snapshot()
        // A blank user id counts as signed out.
        if (!session.remote || snapshot.userId.isBlank()) {
            binding.form.visibility = View.GONE
            message(R.string.account_delete_login_required)
            binding.recheck.visibility = View.VISIBLE
            return
        }
        val pending = saved
        // A pending operation for a different user blocks previewing for the current one.
        if (pending != null && pending.userId != snapshot.userId) {
            message(R.string.account_delete_other_account)
            return
        }
        val request = ++generation
        setBusy(true)
        message(R.string.account_delete_loading)
        thread(name = "koko-account-delete-preview") {
            val result = CatalogApi.accountDeletionPreview(applicationContext, snapshot)
            runOnUiThread {
                if (!live(request)) return@runOnUiThread
                setBusy(false)
                // If the login changed during the request, the preview is discarded instead of
                // shown.
                if (!session.isCurrent(snapshot)) {
                    showUnconfirmed(R.string.account_delete_session_changed)
                    return@runOnUiThread
                }
                if (!result.ok) {
                    binding.form.visibility = View.GONE
                    message(result.error.ifBlank { getString(R.string.account_delete_load_failed) })
                    binding.retry.visibility = View.VISIBLE
                    // Recheck, which can lead to login, is offered only on a 401.
                    binding.recheck.visibility = if (result.httpStatus == 401) View.VISIBLE else View.GONE
                    return@runOnUiThread
                }
                preview = result
                preparedSession = snapshot
                replaceUnknown = replacing
                binding.account.text = getString(R.string.account_delete_target, session.nickname)
                binding.effects.text = result.effects.joinToString("\n") { "• $it" }
                binding.retention.text = result.retention
                binding.blocker.text = result.blocker
                binding.blocker.visibility = if (result.canDelete) View.GONE else View.VISIBLE
                binding.form.visibility = if (result.canDelete) View.VISIBLE else View.GONE
                // Retry stays visible when a saved operation exists or deletion is blocked.
                binding.retry.visibility = if (saved == null && result.canDelete) View.GONE else View.VISIBLE
                binding.recheck.visibility = View.GONE
                // With a saved operation and no replacing, tells the user the pending deletion can
                // be resubmitted; otherwise clears the status.
                message(if (saved != null && !replacing) getString(R.string.account_delete_pending_ready) else "")
                paintEnabled()
            }
        }
    }

    /**
     * Outside replacing mode, the saved operation's proof wins over the preview's, so a resubmit
     * reuses the same operation id.
     */
    private fun selectedProof(): DeletionProof? = when {
        replaceUnknown -> preview?.proof
        else -> saved?.proof ?: preview?.proof
    }

    private fun submit() {
        val proof = selectedProof() ?: return
        val visiblePreview = preview ?: return
        val frozenSession = preparedSession ?: return
        val csrf = visiblePreview.csrf ?: return
        // Repeats the conditions paintEnabled uses, so a click that arrives after state changed
        // sends nothing.
        if (busy || !visiblePreview.canDelete || !session.isCurrent(frozenSession)) return
        if (!binding.acknowledge.isChecked || binding.password.text.isNullOrEmpty()) return

        // The operation is persisted before any network call. A null result means storage failed,
        // and nothing is sent.
        val operation = AccountDeletionStore.begin(
            context = this,
            preview = visiblePreview,
            proof = proof,
            clearLegacy = binding.sharedClear.isChecked,
            replaceUnknown = replaceUnknown
        ) ?: run {
            message(R.string.account_delete_storage_failed)
            return
        }
        saved = operation
        // If the store already holds this operation as confirmed, checkStatus finishes the cleanup
        // instead of sending again.
        if (operation.confirmed) {
            checkStatus()
            return
        }
        // add returns false while another submit for this id is in flight, possibly from another
        // instance, so a second request is never sent.
        if (!submitting.add(proof.operationId)) {
            showUnconfirmed(R.string.account_delete_pending)
            return
        }

        // The password is copied out and the field, acknowledgement and keyboard are cleared
        // before sending. The copy is blanked again in finally.
        var password = binding.password.text.toString()
        binding.password.text?.clear()
        binding.acknowledge.isChecked = false
        binding.password.clearFocus()
        val input = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        input.hideSoftInputFromWindow(binding.password.windowToken, 0)
        val request = ++generation
        setBusy(true)
        binding.form.visibility = View.GONE
        message(R.string.account_delete_submitting)
        thread(name = "koko-account-delete-submit") {
            val result = try {
                CatalogApi.deleteAccount(
                    context = applicationContext,
                    session = frozenSession,
                    proof = proof,
                    csrf = csrf,
                    password = password,
                    acknowledged = true
                )
            } finally {
                password = ""
                submitting.remove(proof.operationId)
            }
            // Runs on the worker thread before the live check, so a completion is stored even if
            // the activity finished or a newer request superseded this one.
            val completionDurable = acceptCompleted(operation, result)
            runOnUiThread {
                if (!live(request)) return@runOnUiThread
                setBusy(false)
                // A durable completion has already navigated away inside acceptCompleted.
                if (completionDurable) return@runOnUiThread
                // The server reports completion, but the local cleanup is not yet durable.
                if (result.completed) {
                    showUnconfirmed(R.string.account_delete_cleanup_pending)
                    return@runOnUiThread
                }
                if (!session.isCurrent(frozenSession)) {
                    showUnconfirmed(R.string.account_delete_session_changed)
                    return@runOnUiThread
                }
                // On an explicit rejection the form returns with cleared inputs. A blank error
                // maps the code to a message, and any unlisted code gets the rate-limit text.
                if (AccountDeletionPolicy.isExplicitRejection(result)) {
                    binding.password.text?.clear()
                    binding.acknowledge.isChecked = false
                    binding.form.visibility = View.VISIBLE
                    binding.retry.visibility = View.GONE
                    binding.recheck.visibility = View.GONE
                    message(
                        result.error.ifBlank {
                            when (result.code) {
                                "confirmation_required" -> getString(R.string.account_delete_confirmation_required)
                                "authentication_failed" -> getString(R.string.account_delete_password_wrong)
                                else -> getString(R.string.account_delete_rate_limited)
                            }
                        }
                    )
                    paintEnabled()
                    return@runOnUiThread
                }
                // Any other outcome is unknown. The saved operation remains, so retry runs
                // checkStatus rather than a fresh submit.
                showUnconfirmed(R.string.account_delete_unconfirmed)
                if (result.error.isNotBlank()) {
                    binding.status.append("\n${result.error}")
                }
            }
        }
    }

    /**
     * Follows the saved operation, reading it from the store first so its confirmed flag is
     * current.
     */
    private fun checkStatus() {
        val operation = saved ?: return
        val current = AccountDeletionStore.find(this, operation.proof.operationId)
        // The operation vanished from the store, so its state can't be followed.
        if (current == null) {
            showUnconfirmed(R.string.account_delete_unknown)
            return
        }
        saved = current
        val request = ++generation
        setBusy(true)
        binding.form.visibility = View.GONE
        message(R.string.account_delete_checking)
        thread(name = "koko-account-delete-status") {
            // A locally confirmed operation only needs cleanup and navigation; the server is not
            // asked.
            if (current.confirmed) {
                val deletionCleanupCompleted = AccountDeletionStore.finishConfirmed(applicationContext)
                AccountDeletionNavigation.completed(current.userId)
                runOnUiThread {
                    if (!live(request)) return@runOnUiThread
                    setBusy(false)
                    if (!deletionCleanupCompleted) showUnconfirmed(R.string.account_delete_cleanup_pending)
                }
                return@thread
            }
            val result = CatalogApi.accountDeletionStatus(applicationContext, current.proof)
            val completionDurable = acceptCompleted(current, result)
            runOnUiThread {
                if (!live(request)) return@runOnUiThread
                setBusy(false)
                if (completionDurable) return@runOnUiThread
                // An error or a non-pending state: a server completion that could not be made
                // durable shows cleanup pending, a 404 shows unknown, anything else shows
                // unconfirmed, and recheck is offered.
                if (!result.ok || result.state != "pending") {
                    if (result.completed) {
                        showUnconfirmed(R.string.account_delete_cleanup_pending)
                        return@runOnUiThread
                    }
                    showUnconfirmed(
                        if (result.httpStatus == 404) R.string.account_delete_unknown
                        else R.string.account_delete_unconfirmed
                    )
                    binding.recheck.visibility = View.VISIBLE
                    return@runOnUiThread
                }
                // Still pending: for the same signed-in user, the preview is reloaded so the form
                // can resubmit with the saved proof.
                showUnconfirmed(R.string.account_delete_pending)
                if (session.remote && session.userId == current.userId) {
                    loadPreview()
                }
            }
        }
    }

    // A completion is accepted only after the local operation/account state has been erased.
    private fun acceptCompleted(
        operation: SavedAccountDeletion,
        result: AccountDeletionResult
    ): Boolean {
        // Both ok and completed are required; either missing leaves local state untouched.
        if (!result.ok || !result.completed) return false
        // If the completion can't be recorded, cleanup and navigation are skipped, and callers
        // show the cleanup-pending message.
        if (!AccountDeletionStore.markCompleted(applicationContext, operation, result)) return false
        val deletionCleanupCompleted = AccountDeletionStore.finishConfirmed(applicationContext)
        AccountDeletionNavigation.completed(operation.userId)
        // True only when cleanup succeeded and the operation is gone from the store. Navigation
        // has been requested in either case.
        return deletionCleanupCompleted &&
            AccountDeletionStore.find(applicationContext, operation.proof.operationId) == null
    }

    /**
     * Enables submit only when idle, deletable, on the preview's session, acknowledged, with a
     * password, and with a proof not already in flight.
     */
    private fun paintEnabled() {
        val proof = selectedProof()
        binding.submit.isEnabled = !busy &&
            preview?.canDelete == true &&
            preparedSession?.let(session::isCurrent) == true &&
            binding.acknowledge.isChecked &&
            binding.password.text.isNullOrEmpty().not() &&
            proof != null &&
            !submitting.contains(proof.operationId)
        // A disabled button is dimmed rather than hidden.
        binding.submit.alpha = if (binding.submit.isEnabled) 1f else 0.45f
    }

    /**
     * Locks every input while a request runs and repaints submit, whose state depends on busy.
     */
    private fun setBusy(value: Boolean) {
        busy = value
        binding.password.isEnabled = !value
        binding.acknowledge.isEnabled = !value
        binding.sharedClear.isEnabled = !value
        binding.retry.isEnabled = !value
        binding.recheck.isEnabled = !value
        paintEnabled()
    }

    /**
     * Hides the form and leaves retry as the way forward.
     */
    private fun showUnconfirmed(resource: Int) {
        binding.form.visibility = View.GONE
        message(resource)
        binding.retry.visibility = View.VISIBLE
    }

    private fun message(resource: Int) = message(getString(resource))
    private fun message(value: String) {
        binding.status.text = value
        // A blank message hides the status line completely.
        binding.status.visibility = if (value.isBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Rejects callbacks from superseded requests or from an activity that is going away.
     */
    private fun live(request: Int): Boolean =
        !isFinishing && !isDestroyed && request == generation

    /**
     * Leaving does not stop a running thread. Its UI update is dropped by live once finishing,
     * though a completion is still stored by acceptCompleted.
     */
    private fun leave() {
        binding.password.text?.clear()
        if (AccountDeletionNavigation.needsReset(this)) {
            AccountDeletionNavigation.goHome(this)
            return
        }
        if (!busy) {
            finish()
            return
        }
        AlertDialog.Builder(this)
            .setMessage(R.string.account_delete_leaving)
            .setNegativeButton(R.string.account_delete_wait, null)
            .setPositiveButton(R.string.account_delete_leave) { _, _ -> finish() }
            .show()
    }
}
