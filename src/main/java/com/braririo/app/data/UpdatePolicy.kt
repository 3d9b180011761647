/*
 * Pure, stateless checks that decide whether an app update may be offered, downloaded and
 * installed. Each check builds on the one before it. supported vets the running app, and
 * compatible adds rules for the release metadata and its URL. shouldOffer also requires a higher
 * version code, and installable then matches the downloaded archive against both the release and
 * the installed app. pendingAction combines shouldOffer with consent, download and prompt flags to
 * choose the next step.
 */
package com.braririo.app.data

import java.net.URI

object UpdatePolicy {
    const val PACKAGE_NAME = "com.braririo.app"
    /**
     * Compared with plain string equality, so the signer digest must match this exact lowercase
     * text.
     */
    const val FORMAL_SIGNER = "e14915c2e5ca77de7e4c4b3daa4f354f64e57f586a3ebd026e6fa01e982bf754"
    /**
     * This is 256 MiB, or 268,435,456 bytes, and release sizes from 1 up to this value pass.
     */
    private const val MAX_APK_BYTES = 256L * 1024L * 1024L
    /**
     * matches needs the whole string to fit, so a 64-character digest with uppercase letters is
     * rejected.
     */
    private val hex = Regex("[0-9a-f]{64}")

    fun supported(identity: InstalledAppIdentity): Boolean {
        return identity.packageName == PACKAGE_NAME &&
            identity.signerSha256 == FORMAL_SIGNER &&
            identity.sdkInt >= 26 &&
            identity.versionCode > 0
    }

    // Only plain https APK links under the app media path, without dot segments, are accepted.
    fun safeApkUrl(value: String): Boolean {
        // URI throws on malformed input, and runCatching turns that into false.
        return runCatching {
            val uri = URI(value)
            val path = uri.path ?: ""
            // A port of -1 means the URL names no port, so it is accepted alongside an explicit
            // 443.
            uri.scheme == "https" &&
                uri.host == "downloads.example" &&
                uri.port in setOf(-1, 443) &&
                uri.userInfo == null &&
                uri.fragment == null &&
                uri.query == null &&
                path.startsWith("/media/app/") &&
                path.endsWith(".apk") &&
                path.split('/').none { it == "." || it == ".." }
        }.getOrDefault(false)
    }

    /**
     * For minSdkVersion, an installed sdkInt of 33 accepts values from 26 to 33, and 24 or 34
     * fails.
     */
    fun compatible(release: AppRelease, installed: InstalledAppIdentity): Boolean {
        return supported(installed) &&
            release.packageName == installed.packageName &&
            release.signerSha256 == installed.signerSha256 &&
            release.versionCode > 0 &&
            release.versionName.isNotBlank() &&
            release.versionName.length <= 64 &&
            release.minSdkVersion in 26..installed.sdkInt &&
            hex.matches(release.sha256) &&
            release.size in 1..MAX_APK_BYTES &&
            !release.force &&
            safeApkUrl(release.apkUrl)
    }

    fun shouldOffer(release: AppRelease, installed: InstalledAppIdentity): Boolean {
        return compatible(release, installed) && release.versionCode > installed.versionCode
    }

    fun installable(
        release: AppRelease,
        installed: InstalledAppIdentity,
        archive: ArchiveAppIdentity,
    ): Boolean {
        // The archive must carry the same package, signer, version code and minimum SDK as the
        // offered release.
        return shouldOffer(release, installed) &&
            archive.packageName == installed.packageName &&
            archive.signerSha256 == installed.signerSha256 &&
            archive.versionCode == release.versionCode &&
            archive.minSdkVersion == release.minSdkVersion &&
            archive.minSdkVersion <= installed.sdkInt
    }

    fun pendingAction(
        release: AppRelease?,
        installed: InstalledAppIdentity,
        consented: Boolean,
        resumed: Boolean,
        cacheReady: Boolean,
        awaitingPermission: Boolean,
        canInstall: Boolean,
        snoozed: Boolean,
        downloading: Boolean,
    ): PendingUpdateAction {
        // Consent and resume are checked before the release, so nothing is cleared until both
        // hold.
        if (!consented || !resumed) return PendingUpdateAction.WAIT
        if (release == null || !shouldOffer(release, installed)) return PendingUpdateAction.CLEAR

        // A download in progress, or a pending permission that cannot yet be used, always waits.
        if (downloading || (awaitingPermission && !canInstall)) return PendingUpdateAction.WAIT
        // If awaitingPermission, canInstall and cacheReady are all true, this returns INSTALLER
        // even when snoozed, because the snooze check comes later.
        if (awaitingPermission && cacheReady) return PendingUpdateAction.INSTALLER
        // With a permission pending but usable and no cache, the snooze check is skipped and
        // DOWNLOAD_PROMPT results.
        if (snoozed && !awaitingPermission) return PendingUpdateAction.WAIT
        return if (cacheReady) PendingUpdateAction.INSTALL_PROMPT else PendingUpdateAction.DOWNLOAD_PROMPT
    }

    /**
     * Prompts are shown only in the foreground, and never while one is already showing.
     */
    fun mayPresentPrompt(foreground: Boolean, alreadyShowing: Boolean): Boolean =
        foreground && !alreadyShowing
}
