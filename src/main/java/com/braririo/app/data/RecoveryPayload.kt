/*
 * Immutable recovery result: ok flag, error and message text, emails, two flags.
 */
package com.braririo.app.data

data class RecoveryPayload(val ok: Boolean, val error: String, val message: String, val email: String, val pendingEmail: String, val verified: Boolean, val mailReady: Boolean)
