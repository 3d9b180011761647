/*
 * Shows the list of support agents and lets a user who may manage agents create new ones and
 * change roles, with every network call run on a background thread. Every call goes through
 * request. It first re-checks the session's capabilities with SupportApi.context, then runs the
 * given operation, and hands the result back on the UI thread only if that request is still
 * current. The busy flag and generation counter are shared by request, onStop and both dialogs.
 * They stop a second call from starting and let late results be thrown away. The list reloads on
 * every resume, and a 401 or 403 response replaces the screen with a message and a back button.
 */
package com.braririo.app.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.braririo.app.R
import com.braririo.app.data.SessionStore
import com.braririo.app.data.SupportApi
import com.braririo.app.data.SupportResult
import com.braririo.app.databinding.ActivitySupportBinding
import kotlin.concurrent.thread

class SupportAgentsActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySupportBinding
    private lateinit var session: SessionStore
    /**
     * True while a request is running. request refuses to start another one, and the positive
     * buttons in both dialogs check it too. It is cleared by onStop and when a current result is
     * applied.
     */
    private var busy = false
    /**
     * Raised by each request and by onStop. A result is applied only if this counter still equals
     * the value its request captured, so stopping the screen voids any call still running.
     */
    private var generation = 0
    /**
     * The last dialog built by createAgent or editRole, kept so that onStop and denied can dismiss
     * it. The confirmation dialog inside editRole is not stored here.
     */
    private var activeDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySupportBinding.inflate(layoutInflater)
        setContentView(binding.root)
        session = SessionStore(this)
        binding.title.setText(R.string.support_manage_agents)
        binding.back.setOnClickListener { finish() }
        binding.refresh.setOnClickListener { load() }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Applies inset handling to the root and scroll views once onCreate has set up the
        // hierarchy.
        SupportUi.installInsets(this, binding.root, binding.scroll)
    }

    override fun onResume() {
        super.onResume()
        // Reloads each time the screen comes back to the front, so the list and the permission
        // check follow the server. onStop empties the content to match.
        load()
    }

    override fun onStop() {
        // Moving the generation on makes any result still in flight be dropped. Resetting busy
        // means the load on the next resume is not blocked by the abandoned call.
        generation++
        busy = false
        binding.content.removeAllViews()
        activeDialog?.dismiss()
        activeDialog = null
        super.onStop()
    }

    /**
     * Runs operation with the session token on a background thread and delivers its result to done
     * on the UI thread. It does nothing while busy, and a blank token goes straight to denied
     * without a network call. done is never called for 401 or 403; those responses go to denied
     * instead.
     */
    private fun request(
        operation: (String) -> SupportResult,
        done: (SupportResult) -> Unit,
    ) {
        if (busy) return
        val token = session.token
        if (token.isBlank()) {
            denied(getString(R.string.support_login_required))
            return
        }
        busy = true
        // Pre-increment gives this request its own number. For example, generation 4 becomes 5,
        // and the callback only proceeds if generation is still 5 and the token has not changed.
        val requestGeneration = ++generation
        binding.progress.visibility = View.VISIBLE
        binding.refresh.isEnabled = false
        SupportUi.enabled(binding.content, false)
        thread(name = "koko-support-agents") {
            var result = SupportApi.context(token)
            if (result.ok) {
                // The operation runs only when the context call succeeded and still grants
                // manageAgents. A lost capability becomes a local 403, so it takes the same denial
                // path as a 403 from the server.
                result = if (result.capabilities.manageAgents) operation(token) else
                    SupportResult(ok = false, httpStatus = 403, error = getString(R.string.support_permission_changed))
            }
            runOnUiThread {
                // Drop results of a superseded request or of a session that has changed meanwhile.
                if (isFinishing || isDestroyed || generation != requestGeneration || session.token != token) return@runOnUiThread
                busy = false
                binding.progress.visibility = View.GONE
                binding.refresh.isEnabled = true
                SupportUi.enabled(binding.content, true)
                // Both statuses end in denied, but only 401 clears the stored session.
                if (result.httpStatus == 401 || result.httpStatus == 403) {
                    if (result.httpStatus == 401) session.logout()
                    denied(result.error)
                } else done(result)
            }
        }
    }

    private fun load() {
        // Old rows are removed before the request starts. On failure the status shows the error
        // and the content stays empty.
        binding.content.removeAllViews()
        binding.status.setText(R.string.support_loading)
        request({ token -> SupportApi.agents(token) }) { result ->
            if (!result.ok) {
                binding.status.setText(result.error)
                return@request
            }
            binding.status.setText(R.string.support_roles_help)
            binding.content.addView(SupportUi.button(this, getString(R.string.support_create_agent), true) { createAgent() })
            binding.content.addView(SupportUi.button(this, getString(R.string.support_set_role)) { editRole() })
            // The create and set-role buttons stay above the empty-list note, so an empty list
            // still allows adding agents.
            if (result.agents.isEmpty()) binding.content.addView(
                SupportUi.text(this, getString(R.string.support_agents_empty), muted = true),
            )
            result.agents.forEach { agent ->
                val card = SupportUi.card(this)
                // A blank name falls back to the username. For example, name "" and username
                // "agent1" shows "agent1" as the title and again in the muted line below.
                card.addView(SupportUi.text(this, agent.name.ifBlank { agent.username }, 17f, true))
                card.addView(SupportUi.text(this, agent.username, 13f, muted = true))
                card.addView(SupportUi.text(this, roleLabel(agent.role), 14f))
                card.addView(SupportUi.button(this, getString(R.string.support_change_role)) {
                    editRole(agent.username, agent.role)
                })
                binding.content.addView(card)
            }
        }
    }

    private fun createAgent() {
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(SupportUi.dp(context, 20), 0, SupportUi.dp(context, 20), 0)
        }
        form.addView(SupportUi.text(this, getString(R.string.support_create_agent_help), 13f, muted = true))
        val username = SupportUi.input(this, getString(R.string.support_new_username_hint), 150).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        // The spinner labels are built from this list in the same order, so the selected position
        // indexes straight back into it.
        val roles = listOf("agent", "manager")
        val role = Spinner(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, roles.map(::roleLabel))
        }
        // Both password fields are left out of saved instance state and autofill, and clearSecrets
        // empties them.
        val initial = SupportUi.input(this, getString(R.string.support_initial_password), 128).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            transformationMethod = PasswordTransformationMethod.getInstance()
            isSaveEnabled = false
            isSaveFromParentEnabled = false
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        val confirm = SupportUi.input(this, getString(R.string.support_confirm_password), 128).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            transformationMethod = PasswordTransformationMethod.getInstance()
            isSaveEnabled = false
            isSaveFromParentEnabled = false
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        val error = SupportUi.text(this, "", 13f, muted = true)
        listOf(username, role, initial, confirm, error).forEach(form::addView)
        fun clearSecrets() {
            initial.text?.clear()
            confirm.text?.clear()
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.support_create_agent)
            .setView(ScrollView(this).apply { addView(form) })
            .setNegativeButton(R.string.support_cancel, null)
            .setPositiveButton(R.string.support_create_agent_confirm, null)
            .create()
            .also { activeDialog = it }
        // Dismissal for any reason, including cancel, clears the password fields.
        dialog.setOnDismissListener { clearSecrets() }
        dialog.setOnShowListener {
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // The click handler is replaced after show, when the button exists, so that tapping it
            // no longer dismisses the dialog by default. The form stays open on validation or
            // server errors.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                if (busy) return@setOnClickListener
                val usernameValue = username.text.toString().trim()
                val initialValue = initial.text.toString()
                val confirmValue = confirm.text.toString()
                // The first failing rule wins: blank username, then a password under 6 characters,
                // then a mismatch. For example, "abc12" typed twice fails on length.
                val validation = when {
                    usernameValue.isBlank() -> R.string.support_new_username_required
                    initialValue.length < 6 -> R.string.support_initial_password_required
                    initialValue != confirmValue -> R.string.support_password_mismatch
                    else -> null
                }
                if (validation != null) {
                    // Any validation failure wipes both password fields, so the user must retype
                    // both.
                    clearSecrets()
                    error.setText(validation)
                    return@setOnClickListener
                }
                // The values were already copied into local strings, so clearing the fields here
                // does not change what is sent.
                val selectedRole = roles[role.selectedItemPosition]
                clearSecrets()
                // Locks the dialog while the call runs, and the done callback unlocks it. On a 401
                // or 403 done is skipped, and denied dismisses this dialog instead.
                dialog.setCancelable(false)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
                SupportUi.enabled(form, false)
                error.setText(R.string.support_creating_agent)
                request({ token -> SupportApi.createAgent(token, usernameValue, initialValue, confirmValue, selectedRole) }) { result ->
                    dialog.setCancelable(true)
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true
                    SupportUi.enabled(form, true)
                    if (result.ok) {
                        dialog.dismiss()
                        // After a success the dialog closes and the list reloads. busy was already
                        // cleared before done ran, so load can start a new request.
                        load()
                    } else error.text = result.error
                }
            }
        }
        dialog.show()
    }

    /**
     * Opens the role dialog. A preset username from an agent card locks the field, while the
     * default blank value leaves it editable. An unknown currentRole makes indexOf return -1, and
     * coerceAtLeast(0) turns that into the first entry, "agent".
     */
    private fun editRole(
        presetUsername: String = "",
        currentRole: String = "agent",
    ) {
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(SupportUi.dp(context, 20), 0, SupportUi.dp(context, 20), 0)
        }
        form.addView(SupportUi.text(this, getString(R.string.support_roles_help), 13f, muted = true))
        val username = SupportUi.input(this, getString(R.string.support_username_hint), 150).apply {
            setText(presetUsername)
            isEnabled = presetUsername.isBlank()
        }
        // Unlike createAgent, this list includes "none" as a role that can be assigned.
        val roles = listOf("agent", "manager", "none")
        val role = Spinner(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, roles.map(::roleLabel))
            setSelection(roles.indexOf(currentRole).coerceAtLeast(0))
        }
        val error = SupportUi.text(this, "", 13f, muted = true)
        form.apply { addView(username); addView(role); addView(error) }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.support_set_role)
            .setView(form)
            .setNegativeButton(R.string.support_cancel, null)
            .setPositiveButton(R.string.support_confirm, null)
            .create()
            .also { activeDialog = it }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val usernameValue = username.text.toString().trim()
                // The blank check comes before the busy check, so the field error appears even
                // while a request is running.
                if (usernameValue.isBlank()) {
                    username.error = getString(R.string.support_username_hint)
                    return@setOnClickListener
                }
                if (busy) return@setOnClickListener
                // A second dialog names the user and the chosen role label, and the request starts
                // only from its confirm button.
                AlertDialog.Builder(this)
                    .setTitle(R.string.support_confirm_role)
                    .setMessage(getString(R.string.support_confirm_role_body, usernameValue, roleLabel(roles[role.selectedItemPosition])))
                    .setNegativeButton(R.string.support_cancel, null)
                    .setPositiveButton(R.string.support_confirm) { _, _ ->
                        dialog.setCancelable(false)
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
                        request({ token -> SupportApi.setRole(token, usernameValue, roles[role.selectedItemPosition]) }) { result ->
                            dialog.setCancelable(true)
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true
                            if (result.ok) {
                                dialog.dismiss()
                                load()
                            } else error.text = result.error
                        }
                    }.show()
            }
        }
        dialog.show()
    }

    /**
     * Any value other than "manager" or "agent", including "none" and empty or unknown strings,
     * gets the none label.
     */
    private fun roleLabel(value: String): String = getString(
        when (value) {
            "manager" -> R.string.support_role_manager
            "agent" -> R.string.support_role_agent
            else -> R.string.support_role_none
        },
    )

    /**
     * Replaces the screen with a message and a back button and dismisses the tracked dialog. It is
     * reached from a blank token or a 401 or 403 result.
     */
    private fun denied(message: String) {
        activeDialog?.dismiss()
        binding.content.removeAllViews()
        binding.status.setText(message)
        binding.content.addView(SupportUi.button(this, getString(R.string.back)) { finish() })
    }

    companion object {
        /**
         * Builds the explicit intent used to start this activity.
         */
        fun intent(context: Context): Intent = Intent(context, SupportAgentsActivity::class.java)
    }
}
