package com.braririo.app.data

/** Result of a deletion request or status query. */
data class AccountDeletionResult(
    val ok: Boolean = false,
    val httpStatus: Int = 0,
    val code: String = "",
    val error: String = "",
    val operationId: String = "",
    val state: String = "unknown",
    val completed: Boolean = false
)
