/*
 * Immutable release record; generated equality, hashCode and copy compare and carry all nine
 * properties.
 */
package com.braririo.app.data

data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val size: Long,
    val force: Boolean,
    val packageName: String,
    val signerSha256: String,
    val minSdkVersion: Int
)
