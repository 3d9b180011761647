/*
 * Checks for, downloads and verifies updates of the running app. `latest` sends the installed
 * package identity as query parameters and parses the reply into an `AppRelease`. `download`
 * streams that release's APK to a side file, then checks its size, SHA-256 and archive identity
 * through `archiveMatches` before moving it into place. Every request is tagged with the
 * application `Context` so the shared interceptor can re-check privacy consent before each call.
 * `download` also re-checks consent during and after the transfer.
 */
package com.braririo.app.data

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

object AppReleaseApi {
    /**
     * Redirects are not followed, so a 3xx reply counts as unsuccessful and ends in null or false.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .addInterceptor { chain ->
            val request = chain.request()
            // A missing tag or revoked consent throws `IOException`, which the callers'
            // `runCatching` turns into null or false.
            val context = request.tag(Context::class.java)
                ?: throw IOException("Missing update consent context")
            if (!PrivacyConsent.accepted(context)) throw IOException("Update consent revoked")
            chain.proceed(request.newBuilder().header("User-Agent", CatalogApi.USER_AGENT).build())
        }
        .build()

    /**
     * `newBuilder` keeps the interceptor and dispatcher of `http`, so only the timeouts grow to
     * suit a large APK.
     */
    private val downloadHttp = http.newBuilder()
        .readTimeout(3, TimeUnit.MINUTES)
        .callTimeout(5, TimeUnit.MINUTES)
        .build()

    /**
     * The download client shares this dispatcher, so in-flight downloads are cancelled too.
     */
    fun cancelRequests() { http.dispatcher.cancelAll() }

    private fun packageFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    /**
     * Yields a hex digest only when there is exactly one signer. With none or several it returns
     * null, which every caller treats as a failure.
     */
    private fun signer(info: PackageInfo): String? {
        val certificates = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners?.toList()
        } else {
            @Suppress("DEPRECATION") info.signatures?.toList()
        }
        return certificates?.singleOrNull()?.let { digest(it.toByteArray()) }
    }

    /**
     * Codes outside 1..Int.MAX_VALUE become 0. For example, a `longVersionCode` of 2147483648
     * yields 0.
     */
    private fun version(info: PackageInfo): Int {
        val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()
        return if (version in 1L..Int.MAX_VALUE.toLong()) version.toInt() else 0
    }

    /**
     * Any thrown error, such as an unknown package, yields null. A missing signer also returns
     * null directly from the function.
     */
    fun installedIdentity(context: Context): InstalledAppIdentity? = runCatching {
        val info = context.packageManager.getPackageInfo(context.packageName, packageFlags())
        InstalledAppIdentity(
            packageName = info.packageName,
            signerSha256 = signer(info) ?: return null,
            versionCode = version(info),
            sdkInt = Build.VERSION.SDK_INT,
        )
    }.getOrNull()

    fun latest(context: Context): AppRelease? {
        val appContext = context.applicationContext
        // Consent, identity and the policy's SDK/identity support are checked before any network
        // traffic.
        if (!PrivacyConsent.accepted(appContext)) return null
        val installed = installedIdentity(appContext) ?: return null
        if (!UpdatePolicy.supported(installed)) return null
        return runCatching {
            val url = "https://updates.example/api/v1/app/latest/".toHttpUrl().newBuilder()
                .addQueryParameter("packageName", installed.packageName)
                .addQueryParameter("signerSha256", installed.signerSha256)
                .addQueryParameter("sdkInt", installed.sdkInt.toString())
                .addQueryParameter("versionCode", installed.versionCode.toString())
                .build()
            // The `Context` tag lets the interceptor veto the call. A null body becomes "", which
            // the parser rejects.
            http.newCall(
                Request.Builder()
                    .url(url)
                    .tag(Context::class.java, appContext)
                    .header("Accept", "application/json")
                    .build(),
            ).execute().use { response ->
                if (!response.isSuccessful) return null
                AppReleaseParser.parse(response.body?.string().orEmpty(), installed)
            }
        }.getOrNull()
    }

    @Suppress("DEPRECATION")
    fun archiveMatches(context: Context, file: File, release: AppRelease): Boolean = runCatching {
        val installed = installedIdentity(context) ?: return false
        // Reads the APK's manifest and certificates without installing it. Unreadable files and a
        // missing `applicationInfo` give false.
        val info = context.packageManager.getPackageArchiveInfo(file.absolutePath, packageFlags()) ?: return false
        val archive = ArchiveAppIdentity(
            packageName = info.packageName,
            signerSha256 = signer(info) ?: return false,
            versionCode = version(info),
            minSdkVersion = info.applicationInfo?.minSdkVersion ?: return false,
        )
        // Whether the archive may replace the installed app is decided by `UpdatePolicy`.
        UpdatePolicy.installable(release, installed, archive)
    }.getOrDefault(false)

    fun download(context: Context, release: AppRelease, dest: File): Boolean {
        val appContext = context.applicationContext
        val installed = installedIdentity(appContext) ?: return false
        // A release the policy would not offer is never fetched, even if the caller asks.
        if (!PrivacyConsent.accepted(appContext) || !UpdatePolicy.shouldOffer(release, installed)) return false
        dest.parentFile?.mkdirs()
        // Download into a side file and only move it into place once it has been verified.
        val partial = File(dest.parentFile, "${dest.name}.part")
        return runCatching {
            downloadHttp.newCall(
                Request.Builder()
                    .url(release.apkUrl)
                    .tag(Context::class.java, appContext)
                    .build(),
            ).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Update download unavailable")
                val body = response.body ?: throw IOException("Update download empty")
                // `contentLength` is -1 when the server sends no length, so the header is checked
                // only when it is known. For example, a size of 1000 against a header of 1200
                // fails here.
                if (body.contentLength() > 0 && body.contentLength() != release.size) {
                    throw IOException("Update size mismatch")
                }
                body.byteStream().use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var written = 0L
                        while (true) {
                            // Checked once per buffer, so revoking consent stops the transfer
                            // mid-stream.
                            if (!PrivacyConsent.accepted(appContext)) throw IOException("Update consent revoked")
                            val read = input.read(buffer)
                            if (read < 0) break
                            written += read
                            // For a size of 1000 where reads reach 1024, the call throws before
                            // the excess chunk is written.
                            if (written > release.size) throw IOException("Update size exceeded")
                            output.write(buffer, 0, read)
                        }
                    }
                }
            }
            // The cheap length check runs first, then the hash over the whole file, then parsing
            // the archive's identity.
            if (partial.length() != release.size || sha256(partial) != release.sha256 || !archiveMatches(appContext, partial, release)) {
                throw IOException("Update artifact mismatch")
            }
            // Consent may have been revoked during verification, so it is checked again before the
            // file is published.
            if (!PrivacyConsent.accepted(appContext)) throw IOException("Update consent revoked")
            if (dest.exists() && !dest.delete()) throw IOException("Update cache unavailable")
            // `renameTo` can fail, for example across file systems, so the fallback copies the
            // file and removes the side file.
            if (!partial.renameTo(dest)) {
                partial.copyTo(dest, overwrite = true)
                partial.delete()
            }
        }.fold(
            onSuccess = { true },
            onFailure = {
                if (partial.exists()) {
                    // Removes any partial or unverified side file after a failed attempt.
                    partial.delete()
                }
                false
            },
        )
    }

    /**
     * Each byte becomes two lowercase hex digits (0x0A gives "0a"), matching the lowercased hashes
     * from the parser.
     */
    private fun digest(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Streams the file through a fixed buffer, so a large APK is never held in memory whole.
     */
    internal fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
