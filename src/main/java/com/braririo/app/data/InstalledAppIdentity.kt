/*
 * Records an installed package's name, signer SHA-256 string, version code and SDK level.
 */
package com.braririo.app.data

data class InstalledAppIdentity(val packageName: String, val signerSha256: String, val versionCode: Int, val sdkInt: Int)
