/*
 * Bundles one support call's outcome: status, error text, and whichever payload fields apply, with
 * empty defaults elsewhere.
 */
package com.braririo.app.data

data class SupportResult(
    val ok: Boolean,
    val httpStatus: Int = 0,
    val error: String = "",
    val code: String = "",
    val capabilities: SupportCapabilities = SupportCapabilities(),
    val tickets: List<SupportTicket> = emptyList(),
    val ticket: SupportTicket? = null,
    val messages: List<SupportMessage> = emptyList(),
    val audit: List<SupportAuditEvent> = emptyList(),
    val agents: List<SupportAgent> = emptyList(),
    val page: Int = 1,
    val hasNext: Boolean = false,
)
