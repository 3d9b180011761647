/*
 * Pairs an owner fingerprint string with a legacyCleared flag and has no logic of its own.
 */
package com.braririo.app.data

data class AccountDeletionCompletion(
    val ownerFingerprint: String,
    val legacyCleared: Boolean,
)
