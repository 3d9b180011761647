/*
 * Sends open screens home and shows a one-time dialog after an account deletion, using activity
 * lifecycle callbacks registered once through install. Shared state is kept in the object: the
 * last resumed activity, and an owner fingerprint for each sensitive screen, which comes from
 * saved state or else from the current session when the screen is created. Each time a screen
 * resumes, it is either sent to MainActivity with RESET or shown any pending completion.
 * completed() posts its work to the main thread. There it may send the foreground screen home,
 * finish screens owned by the deleted user, and then show the completion dialog.
 */
package com.braririo.app.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.braririo.app.R
import com.braririo.app.data.AccountDeletionStore
import com.braririo.app.data.LocalDataPolicy
import com.braririo.app.data.PrivacyConsent
import com.braririo.app.data.SessionStore
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/** Sends screens home after an account deletion and shows the completion dialog. */
object AccountDeletionNavigation {
    /**
     * Extra key that goHome puts on the intent for MainActivity.
     */
    const val RESET = "account_deletion_reset"

    private const val OWNER = "account_screen_owner"
    /**
     * The weak keys let a destroyed activity be collected even if onActivityDestroyed never
     * removed it. Each value is the fingerprint of the owner the screen was opened under.
     */
    private val owners = WeakHashMap<Activity, String>()
    /**
     * The most recently resumed activity, held weakly. It is null while no tracked screen is
     * resumed.
     */
    private var foreground: WeakReference<Activity>? = null
    /**
     * Lets completed() be called from any thread while all activity and dialog work happens on the
     * main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    fun install(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, saved: Bundle?) {
                if (sensitive(activity)) {
                    // A saved fingerprint wins over the live session. For example, a screen opened
                    // for user A and recreated after user B signs in still maps to A.
                    owners[activity] = saved?.getString(OWNER)
                        ?: AccountDeletionStore.fingerprint(SessionStore(activity).owner)
                }
            }

            override fun onActivityResumed(activity: Activity) {
                foreground = WeakReference(activity)
                // Screens without consent, the legal pages, the home screen and the deletion
                // screen itself are never redirected or shown the dialog on resume.
                if (!PrivacyConsent.accepted(activity) ||
                    activity is LegalActivity || activity is MainActivity ||
                    activity is AccountDeletionActivity
                ) return
                // Sending the screen home takes priority, so the completion dialog is shown only
                // on a screen that does not need a reset.
                if (needsReset(activity)) goHome(activity) else showCompletion(activity)
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                owners[activity]?.let { outState.putString(OWNER, it) }
            }

            override fun onActivityPaused(activity: Activity) {
                // Clears the reference only if the paused activity is still the stored one, so a
                // newer foreground screen is not lost.
                if (foreground?.get() === activity) foreground = null
            }
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivityDestroyed(activity: Activity) {
                owners.remove(activity)
            }
        })
    }

    fun needsReset(activity: Activity): Boolean =
        PrivacyConsent.accepted(activity) && activity !is LegalActivity &&
            AccountDeletionStore.shouldResetCurrent(activity)

    fun completed(userId: String? = null) {
        main.post {
            val current = foreground?.get()?.takeIf {
                !it.isFinishing && !it.isDestroyed
            }
            // A foreground screen that has to reset goes home instead of showing the dialog.
            if (current != null && needsReset(current) &&
                (AccountDeletionStore.hasCompletion(current) || current !is AccountDeletionActivity)
            ) {
                goHome(current)
                return@post
            }
            userId?.let {
                // Every screen whose recorded fingerprint equals that of the deleted user's owner
                // is finished. The loop runs over a copy, so changes to owners meanwhile do not
                // disturb it.
                val fp = AccountDeletionStore.fingerprint(LocalDataPolicy.owner(it, true))
                owners.entries.toList()
                    .filter { (_, saved) -> saved == fp }
                    .forEach { (activity, _) -> activity.finish() }
            }
            // isFinishing is checked again because the loop above may just have finished the
            // current screen.
            if (current != null && !current.isFinishing && PrivacyConsent.accepted(current) &&
                current !is LegalActivity
            ) showCompletion(current)
        }
    }

    fun showCompletion(activity: Activity) {
        if (!PrivacyConsent.accepted(activity) || activity is LegalActivity) return
        // Returns early when the store has no completion record, so nothing is shown.
        val c = AccountDeletionStore.consumeCompletion(activity) ?: return
        val snapshot = SessionStore(activity).snapshot()
        // True when the session is signed in as an account other than the deleted one.
        val differentActive = snapshot.authenticated &&
            AccountDeletionStore.fingerprint(snapshot.owner) != c.ownerFingerprint
        // This is a deletion screen opened for the deleted owner while another account is now
        // active. Pressing OK then closes that stale screen.
        val finishSource = activity is AccountDeletionActivity &&
            owners[activity] == c.ownerFingerprint && differentActive
        val message = activity.getString(
            if (c.legacyCleared) R.string.account_delete_completed_shared_cleared
            else R.string.account_delete_completed_shared_kept,
        )
        AlertDialog.Builder(activity)
            .setTitle(
                if (differentActive) R.string.account_delete_previous_completed
                else R.string.account_delete_completed,
            )
            .setMessage(
                if (differentActive) {
                    // A note that the current account is kept is placed before the shared-data
                    // message, separated by a blank line.
                    activity.getString(R.string.account_delete_current_kept) + "\n\n" + message
                } else message,
            )
            .setPositiveButton(android.R.string.ok) { _, _ -> if (finishSource) activity.finish() }
            .show()
    }

    /**
     * These are the screen types whose owner fingerprint is recorded at creation and that
     * completed() can finish.
     */
    private fun sensitive(activity: Activity): Boolean =
        activity is SupportActivity || activity is SupportAgentsActivity ||
            activity is RecoveryEmailActivity || activity is PasswordChangeActivity ||
            activity is AccountDeletionActivity || activity is SearchActivity ||
            activity is CollectionActivity || activity is LoginActivity

    fun goHome(activity: Activity) {
        activity.startActivity(
            Intent(activity, MainActivity::class.java)
                .putExtra(RESET, true)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK,
                ),
        )
    }
}
