/*
 * Carries one audit entry: an action, its timestamp, and before/after values as strings.
 */
package com.braririo.app.data

data class SupportAuditEvent(
    val action: String,
    val createdAt: String,
    val before: String,
    val after: String,
)
