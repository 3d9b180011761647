/*
 * Finds a newer release on a worker thread, stores it as JSON in shared preferences, downloads its
 * APK into the cache and hands the checked file to the system package installer. The host activity
 * must call onHostResume and onHostPause from its lifecycle, because dialogs and the installer are
 * only started when foreground() returns that same activity. Worker results are posted back
 * through the main-looper handler, where consent, policy and the cache are checked again before
 * any toast or prompt. The pending release, the snoozed version code and the awaiting-permission
 * flag share one preferences file. clearPending wipes them and deletes the cached APK unless a
 * download is running.
 */
package com.braririo.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.braririo.app.R
import com.braririo.app.data.AppRelease
import com.braririo.app.data.AppReleaseApi
import com.braririo.app.data.AppReleaseParser
import com.braririo.app.data.InstalledAppIdentity
import com.braririo.app.data.PendingUpdateAction
import com.braririo.app.data.PrivacyConsent
import com.braririo.app.data.UpdatePolicy
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject

/** Self-updater for a single cached, SHA-256-checked release APK. */
object AppUpdater {
    private const val PREFS = "app_update"
    private const val PENDING = "pending_json"
    private const val SNOOZE = "snooze_code"
    private const val AWAIT = "await_perm"
    /**
     * Worker threads post here so that dialogs and toasts are created on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The check and download flags each allow one worker at a time: compareAndSet claims the flag
     * and a finally block releases it.
     */
    private val checking = AtomicBoolean(false)
    private val downloading = AtomicBoolean(false)
    /**
     * A weak reference, so this singleton does not keep a finished activity alive.
     */
    private var host: WeakReference<Activity>? = null
    private var prompt: WeakReference<AlertDialog>? = null
    /**
     * True only between onHostResume and onHostPause of the current host; attach resets it
     * whenever the host changes.
     */
    private var resumed = false
    /**
     * elapsedRealtime of the last automatic check, with 0 meaning none yet.
     */
    private var lastLaunchCheck = 0L

    /** Startup check, at most once every five minutes, only after privacy consent. */
    fun checkOnLaunch(activity: Activity) {
        if (!PrivacyConsent.accepted(activity)) return
        attach(activity)
        val now = SystemClock.elapsedRealtime()
        // For example, a check at 100000 ms and a relaunch at 250000 ms differ by 150000, which is
        // under 300000, so the relaunch is skipped. The stamp is set before the result arrives, so
        // a failed check still counts.
        if (lastLaunchCheck != 0L && now - lastLaunchCheck < 5 * 60_000L) return
        lastLaunchCheck = now
        check(activity, userInitiated = false)
    }

    /** About button: an explicit user action, still gated by Privacy consent. */
    fun checkFromAbout(activity: Activity) {
        if (!PrivacyConsent.accepted(activity)) return
        attach(activity)
        check(activity, userInitiated = true)
    }

    /** Re-evaluates the pending release when the host activity resumes. */
    fun onHostResume(activity: Activity) {
        attach(activity)
        resumed = true
        if (!PrivacyConsent.accepted(activity)) return
        // A build that policy does not support drops any stored release and its cached file.
        val installed = identity(activity) ?: run { clearPending(activity); return }
        val pending = pending(activity, installed) ?: return
        // Policy picks one action from these flags; the cache counts as not ready while a download
        // runs, because the file may still be partial.
        when (UpdatePolicy.pendingAction(
            release = pending,
            installed = installed,
            consented = PrivacyConsent.accepted(activity),
            resumed = foreground() === activity,
            cacheReady = !downloading.get() && apkReady(activity, pending),
            awaitingPermission = prefs(activity).getBoolean(AWAIT, false),
            canInstall = canInstall(activity),
            snoozed = snoozed(activity, pending),
            downloading = downloading.get(),
        )) {
            PendingUpdateAction.CLEAR -> clearPending(activity)
            PendingUpdateAction.DOWNLOAD_PROMPT -> showDownload(activity, pending)
            PendingUpdateAction.INSTALL_PROMPT -> showInstall(activity, pending)
            PendingUpdateAction.INSTALLER -> launchInstaller(activity, pending)
            PendingUpdateAction.WAIT -> Unit
        }
    }

    fun onHostPause(activity: Activity) {
        // Pauses of any other activity are ignored. dismiss does not fire the cancel listener, so
        // closing the prompt here does not snooze the release.
        if (host?.get() !== activity) return
        resumed = false; prompt?.get()?.dismiss(); prompt = null
    }

    private fun attach(activity: Activity) {
        // A new host is not treated as foreground until its own onHostResume.
        if (host?.get() !== activity) resumed = false
        host = WeakReference(activity)
    }

    /**
     * Callers compare this result with === against the activity they hold, so a stale or
     * backgrounded activity never gets a dialog.
     */
    private fun foreground(): Activity? = host?.get()?.takeIf {
        resumed && !it.isFinishing && !it.isDestroyed && PrivacyConsent.accepted(it)
    }

    private fun identity(context: Context): InstalledAppIdentity? =
        AppReleaseApi.installedIdentity(context)?.takeIf(UpdatePolicy::supported)

    private fun check(activity: Activity, userInitiated: Boolean) {
        // The worker holds only the application context, not the activity.
        val app = activity.applicationContext
        val installed = identity(app) ?: run {
            clearPending(app)
            if (userInitiated) Toast.makeText(activity, R.string.update_unsupported_build, Toast.LENGTH_LONG).show()
            return
        }
        // If another check is running, a manual check only shows a toast; an automatic one returns
        // silently.
        if (!checking.compareAndSet(false, true)) {
            if (userInitiated) Toast.makeText(activity, R.string.update_checking, Toast.LENGTH_SHORT).show()
            return
        }
        thread(name = "koko-update-check") {
            // The flag is released even if latest throws.
            val release = try { AppReleaseApi.latest(app) } finally { checking.set(false) }
            main.post {
                // Consent is checked again because it may have been withdrawn while the request
                // ran.
                if (!PrivacyConsent.accepted(app)) return@post
                val current = foreground()
                if (release == null) {
                    if (userInitiated && current != null) Toast.makeText(current, R.string.update_fail, Toast.LENGTH_SHORT).show()
                    return@post
                }
                if (!UpdatePolicy.shouldOffer(release, installed)) {
                    clearPending(app)
                    if (userInitiated && current != null) Toast.makeText(current, R.string.update_latest, Toast.LENGTH_SHORT).show()
                    return@post
                }
                // The release is stored even when no prompt can be shown, so onHostResume can
                // offer it later.
                savePending(app, release)
                if (current == null || downloading.get()) return@post
                // A snooze only suppresses automatic checks; the About button still prompts for a
                // snoozed version.
                if (!userInitiated && snoozed(app, release)) return@post
                if (apkReady(app, release)) showInstall(current, release) else showDownload(current, release)
            }
        }
    }

    private fun showDownload(activity: Activity, release: AppRelease) =
        showPrompt(activity, release, installReady = false)

    private fun showInstall(activity: Activity, release: AppRelease) =
        showPrompt(activity, release, installReady = true)

    private fun showPrompt(activity: Activity, release: AppRelease, installReady: Boolean) {
        // Prompts appear only for the current foreground host, and policy is also told whether a
        // prompt is already showing.
        if (!UpdatePolicy.mayPresentPrompt(foreground() === activity,
                prompt?.get()?.isShowing == true)) return
        val installed = identity(activity) ?: return
        if (!UpdatePolicy.shouldOffer(release, installed)) {
            clearPending(activity)
            return
        }
        // An install-ready prompt ends any pending wait for the install permission.
        if (installReady) prefs(activity).edit().remove(AWAIT).apply()
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.update_check)
            .setMessage(activity.getString(
                if (installReady) R.string.update_ready else R.string.update_found,
                release.versionName))
            .setCancelable(true)
            .setPositiveButton(
                if (installReady) R.string.update_install else R.string.update_now) { _, _ ->
                if (installReady) launchInstall(activity, release) else queueDownload(activity, release)
            }
            .setNegativeButton(R.string.update_later) { _, _ -> snooze(activity, release) }
            .setOnCancelListener { snooze(activity, release) }
            .create()
        // The reference is cleared only if it still points to this dialog, so a newer prompt's
        // reference is kept.
        dialog.setOnDismissListener { if (prompt?.get() === dialog) prompt = null }
        prompt = WeakReference(dialog)
        dialog.show()
    }

    private fun queueDownload(activity: Activity, release: AppRelease) {
        val app = activity.applicationContext
        val identity = identity(app) ?: return
        if (!PrivacyConsent.accepted(app) || !UpdatePolicy.shouldOffer(release, identity)) return
        savePending(app, release)
        // A repeated tap still refreshes the stored release but cannot start a second download.
        if (!downloading.compareAndSet(false, true)) return
        Toast.makeText(activity, R.string.update_downloading, Toast.LENGTH_SHORT).show()
        thread(name = "koko-update-download") {
            val ok = try { AppReleaseApi.download(app, release, apkFile(app)) } finally { downloading.set(false) }
            main.post {
                val current = foreground() ?: return@post
                if (!ok) { Toast.makeText(current, R.string.update_fail, Toast.LENGTH_SHORT).show(); return@post }
                // The stored release is read again; the install prompt appears only if its hash
                // still equals the downloaded one. If a newer release replaced it, or it was
                // cleared in the meantime, nothing is shown.
                val cached = identity(app)?.let { pending(app, it) }
                if (cached?.sha256 == release.sha256) showInstall(current, release)
            }
        }
    }

    private fun launchInstall(activity: Activity, release: AppRelease) {
        val current = foreground()
        // A host mismatch or a bad cache drops the release and deletes the file.
        if (current !== activity || !apkReady(activity, release)) {
            clearPending(activity); Toast.makeText(activity, R.string.update_fail, Toast.LENGTH_SHORT).show(); return
        }
        if (!canInstall(activity)) {
            savePending(activity, release)
            // This flag lets onHostResume continue to the installer once the user returns from the
            // settings screen.
            prefs(activity).edit().putBoolean(AWAIT, true).apply()
            try {
                // Only the explicit Install action may open this system permission flow.
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")))
                Toast.makeText(activity, R.string.update_allow_install, Toast.LENGTH_LONG).show()
            } catch (_: Exception) {
                // If the settings screen cannot be opened, the app is no longer waiting for that
                // permission.
                prefs(activity).edit().remove(AWAIT).apply()
                Toast.makeText(activity, R.string.update_fail, Toast.LENGTH_SHORT).show()
            }
            return
        }
        launchInstaller(activity, release)
    }

    /** Opens the system package installer for the verified cached APK. */
    private fun launchInstaller(activity: Activity, release: AppRelease) {
        val current = foreground()
        // Every condition is checked again here because onHostResume calls this directly without a
        // prompt.
        if (current !== activity || !canInstall(activity) || !apkReady(activity, release)) {
            clearPending(activity); return
        }
        prefs(activity).edit().remove(AWAIT).apply()
        try {
            // The authority is the package name plus ".fileprovider". getUriForFile throws for an
            // unknown authority, and the catch below turns that into a failure toast.
            val uri = FileProvider.getUriForFile(activity,
                "${activity.packageName}.fileprovider", apkFile(activity))
            activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri,
                "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (_: Exception) { Toast.makeText(activity, R.string.update_fail, Toast.LENGTH_SHORT).show() }
    }

    private fun canInstall(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()
    /**
     * There is one fixed cache path, so only one release APK is kept at a time.
     */
    private fun apkFile(context: Context): File = File(File(context.cacheDir, "updates"), "KOKO.apk")
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Stores the version code. snoozed tests for equality, so snoozing 42 does not hide 43; with
     * nothing stored it compares against 0.
     */
    private fun snooze(context: Context, release: AppRelease) =
        prefs(context).edit().putInt(SNOOZE, release.versionCode).apply()
    private fun snoozed(context: Context, release: AppRelease) =
        prefs(context).getInt(SNOOZE, 0) == release.versionCode
    /**
     * The size is checked before hashing the file, so the costlier checks only run on a plausible
     * file. Any I/O error becomes false.
     */
    private fun apkReady(context: Context, release: AppRelease): Boolean = runCatching {
        if (!PrivacyConsent.accepted(context)) return@runCatching false
        val file = apkFile(context)
        file.isFile && file.length() == release.size &&
            AppReleaseApi.sha256(file) == release.sha256 &&
            AppReleaseApi.archiveMatches(context, file, release)
    }.getOrDefault(false)

    /**
     * Invalid or no-longer-offered JSON, and an empty slot too, returns null and runs
     * clearPending.
     */
    private fun pending(context: Context, installed: InstalledAppIdentity): AppRelease? =
        prefs(context).getString(PENDING, null)
            ?.let { AppReleaseParser.parse(it, installed) }
            ?.takeIf { UpdatePolicy.shouldOffer(it, installed) }
            ?: null.also { clearPending(context) }

    private fun clearPending(context: Context) {
        prefs(context).edit().remove(PENDING).remove(AWAIT).apply()
        // Files are not deleted while the download thread may still be writing them.
        if (!downloading.get()) {
            apkFile(context).delete(); File(apkFile(context).parentFile, "KOKO.apk.part").delete()
        }
    }

    private fun savePending(context: Context, release: AppRelease) {
        // Written in the form AppReleaseParser.parse reads back in pending, with force always
        // stored as false.
        val saved = JSONObject()
            .put("ok", true)
            .put("versionCode", release.versionCode)
            .put("versionName", release.versionName)
            .put("apkUrl", release.apkUrl)
            .put("sha256", release.sha256)
            .put("size", release.size)
            .put("force", false)
            .put("packageName", release.packageName)
            .put("signerSha256", release.signerSha256)
            .put("minSdkVersion", release.minSdkVersion)
        prefs(context).edit().putString(PENDING, saved.toString()).apply()
    }
}
