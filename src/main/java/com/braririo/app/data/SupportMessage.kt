/*
 * Holds one support message: its id, body, author fields and creation timestamp.
 */
package com.braririo.app.data

data class SupportMessage(
    val id: Long,
    val body: String,
    val author: String,
    val authorName: String,
    val createdAt: String,
)
