/*
 * Immutable record of one support ticket, including flags for whether replying, claiming,
 * assigning and changing status are allowed on it.
 */
package com.braririo.app.data

data class SupportTicket(
    val id: String,
    val title: String,
    val category: String,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
    val assigneeId: Long?,
    val assigneeName: String,
    val canReply: Boolean,
    val canClaim: Boolean,
    val canAssign: Boolean,
    val canChangeStatus: Boolean,
)
