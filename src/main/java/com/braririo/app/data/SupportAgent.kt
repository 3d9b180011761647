/*
 * Immutable value holding a numeric id with username, name and role strings.
 */
package com.braririo.app.data

data class SupportAgent(
    val id: Long,
    val username: String,
    val name: String,
    val role: String,
)
