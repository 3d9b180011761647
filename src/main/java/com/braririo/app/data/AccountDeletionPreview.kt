package com.braririo.app.data

/** Preview of an account deletion before it is requested. */
data class AccountDeletionPreview(
    val ok: Boolean = false,
    val httpStatus: Int = 0,
    val code: String = "",
    val error: String = "",
    val userId: String = "",
    val canDelete: Boolean = false,
    val blocker: String = "",
    val effects: List<String> = emptyList(),
    val retention: String = "",
    val proof: DeletionProof? = null,
    val csrf: DeletionCsrf? = null
)
