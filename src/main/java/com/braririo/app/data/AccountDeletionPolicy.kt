/*
 * Turns raw deletion responses into preview and result objects without any I/O. Both parsers pass
 * a failed response's code and error through. A 200 reply that breaks the expected shape becomes
 * "invalid_response". Two boolean helpers classify results and decide whether the current session
 * resets.
 */
package com.braririo.app.data

import org.json.JSONObject

/**
 * Pure contract checks for the irreversible deletion flow.
 */
object AccountDeletionPolicy {
    fun preview(
        raw: String,
        httpStatus: Int,
        expectedUserId: String,
        csrf: DeletionCsrf?,
    ): AccountDeletionPreview {
        val payload = runCatching { JSONObject(raw) }.getOrNull()
        // Only a JSON boolean true counts. A string "true", a non-JSON body or any status but 200
        // yields a failed preview, whose code and error are empty when absent.
        if (httpStatus != 200 || payload?.opt("ok") != true) {
            return AccountDeletionPreview(
                httpStatus = httpStatus,
                code = payload?.optString("code").orEmpty(),
                error = payload?.optString("error").orEmpty(),
            )
        }
        val userId = payload.optString("userId")
        val canDelete = payload.opt("canDelete")
        val proof = DeletionProof(
            payload.optString("operationId"),
            payload.optString("receiptToken"),
        )
        // Entries are trimmed and blanks dropped, so [" a ", ""] becomes ["a"]. A list left empty
        // invalidates the preview.
        val effects = payload.optJSONArray("deletionEffects")?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                array.optString(index).trim().ifEmpty { null }
            }
        }.orEmpty()
        val retentionNotice = payload.optString("retentionNotice").trim()
        // A preview with canDelete false may lack proof and CSRF, and its proof is then kept only
        // if valid. A preview with canDelete true is rejected unless it has both.
        if (
            userId.isBlank() ||
            userId != expectedUserId ||
            canDelete !is Boolean ||
            payload.opt("synchronous") != true ||
            effects.isEmpty() ||
            retentionNotice.isEmpty() ||
            (canDelete && (!proof.valid() || csrf == null))
        ) {
            return AccountDeletionPreview(
                httpStatus = httpStatus,
                code = "invalid_response",
            )
        }
        return AccountDeletionPreview(
            ok = true,
            httpStatus = httpStatus,
            userId = userId,
            canDelete = canDelete,
            blocker = payload.optJSONObject("blocker")?.optString("message").orEmpty(),
            effects = effects,
            retention = retentionNotice,
            proof = proof.takeIf { it.valid() },
            csrf = csrf,
        )
    }

    fun result(
        raw: String,
        httpStatus: Int,
        expected: DeletionProof,
    ): AccountDeletionResult {
        val payload = runCatching { JSONObject(raw) }.getOrNull()
        if (httpStatus != 200 || payload?.opt("ok") != true) return AccountDeletionResult(
            httpStatus = httpStatus,
            code = payload?.optString("code").orEmpty(),
            error = payload?.optString("error").orEmpty(),
        )
        val operationId = payload.optString("operationId")
        val state = payload.optString("state")
        val completed = payload.opt("completed")
        // State and flag must agree: "pending" with false or "completed" with true passes.
        // "completed" with false, or a string in place of the boolean, gives "invalid_response".
        val contractValid = expected.valid() &&
            operationId == expected.operationId &&
            state in setOf("pending", "completed") &&
            completed is Boolean &&
            completed == (state == "completed")
        return if (contractValid) {
            AccountDeletionResult(
                ok = true,
                httpStatus = httpStatus,
                operationId = operationId,
                state = state,
                completed = completed,
            )
        } else {
            AccountDeletionResult(
                httpStatus = httpStatus,
                code = "invalid_response",
            )
        }
    }

    /**
     * True only for the listed 400 codes and for 429 "rate_limited". For example, 400 with
     * "rate_limited", or any ok or completed result, gives false.
     */
    fun isExplicitRejection(result: AccountDeletionResult): Boolean =
        (!result.ok && !result.completed && when (result.httpStatus) {
            400 -> result.code in setOf("authentication_failed", "confirmation_required")
            429 -> result.code == "rate_limited"
            else -> false
        })

    /**
     * An unauthenticated caller always resets. Otherwise it resets only when the owners match, so
     * "a" against "b" while signed in gives false.
     */
    fun shouldResetCurrent(deletedOwner: String, currentOwner: String, authenticated: Boolean): Boolean =
        !authenticated || deletedOwner == currentOwner
}
