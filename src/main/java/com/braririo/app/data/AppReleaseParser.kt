/*
 * Turns the release endpoint's JSON into an `AppRelease`. It returns null when the JSON is
 * unparsable, "ok" is false or absent, or `UpdatePolicy.compatible` rejects the release for the
 * installed identity. Missing fields fall back to 0, "" or false, and hashes are lowercased to
 * match the digest output.
 */
package com.braririo.app.data

import org.json.JSONObject

object AppReleaseParser {
    fun parse(raw: String, installed: InstalledAppIdentity): AppRelease? = runCatching {
        val json = JSONObject(raw)
        if (!json.optBoolean("ok")) return@runCatching null
        AppRelease(
            versionCode = json.optInt("versionCode"),
            versionName = json.optString("versionName").trim(),
            apkUrl = json.optString("apkUrl").trim(),
            sha256 = json.optString("sha256").trim().lowercase(),
            size = json.optLong("size"),
            force = json.optBoolean("force"),
            packageName = json.optString("packageName").trim(),
            signerSha256 = json.optString("signerSha256").trim().lowercase(),
            minSdkVersion = json.optInt("minSdkVersion"),
        ).takeIf { UpdatePolicy.compatible(it, installed) }
    }.getOrNull()
}
