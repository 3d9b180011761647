/*
 * Package identity read from an APK file and passed to `UpdatePolicy.installable`.
 */
package com.braririo.app.data

data class ArchiveAppIdentity(val packageName: String, val signerSha256: String, val versionCode: Int, val minSdkVersion: Int)
