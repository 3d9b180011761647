/*
 * Keeps a durable record of account deletions that are under way, with one JSON entry per
 * operation id in a private preference file, plus a single completion notice. The expected order
 * is begin, then markCompleted once the server reports completion, then finishConfirmed to wipe
 * local data, then consumeCompletion to read the notice once. Every writer commits synchronously
 * and reports failure. The writers and pending are synchronized on the object, so a
 * read-modify-write cannot interleave with another.
 */
package com.braririo.app.data

import android.content.Context
import org.json.JSONObject

object AccountDeletionStore {
    private const val PREFS = "account_deletion_receipts"
    private const val PREFIX = "operation_"
    private const val COMPLETION = "completion_notice"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Reads every entry whose key has the operation prefix and a string value. Entries that fail
     * to decode are skipped, so a corrupt record is ignored rather than treated as an error. Order
     * follows the preference map, which has no defined order.
     */
    @Synchronized
    fun pending(context: Context): List<SavedAccountDeletion> =
        prefs(context).all.entries
            .filter { it.key.startsWith(PREFIX) && it.value is String }
            .mapNotNull { decode(it.value as String) }

    fun find(context: Context, operationId: String): SavedAccountDeletion? =
        pending(context).firstOrNull { it.proof.operationId == operationId }

    fun forUser(context: Context, userId: String): SavedAccountDeletion? =
        pending(context).firstOrNull { it.userId == userId }

    fun hasConfirmed(context: Context): Boolean = pending(context).any { it.confirmed }

    fun hasCompletion(context: Context): Boolean = completion(context) != null

    fun fingerprint(owner: String): String = LocalDataPolicy.preferenceName("notice", owner)

    /**
     * Returns null when there is no notice, when the JSON does not parse, or when the fingerprint
     * is not "notice.owner." followed by 64 lowercase hex digits. An absent legacy flag reads as
     * false.
     */
    fun completion(context: Context): AccountDeletionCompletion? {
        val raw = prefs(context).getString(COMPLETION, null) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            val fingerprint = json.optString("ownerFingerprint")
            if (!fingerprint.matches(Regex("""notice\.owner\.[0-9a-f]{64}"""))) null
            else AccountDeletionCompletion(fingerprint, json.optBoolean("legacyCleared"))
        }.getOrNull()
    }

    /**
     * Checks the stored notice and every confirmed but unfinished deletion against the current
     * owner's fingerprint. With neither present, the list is empty and the result is false.
     */
    fun shouldResetCurrent(context: Context): Boolean {
        val session = SessionStore(context).snapshot()
        val current = fingerprint(session.owner)
        return (
            listOfNotNull(completion(context)?.ownerFingerprint) +
                pending(context).filter { it.confirmed }
                    .map { fingerprint(LocalDataPolicy.owner(it.userId, true)) }
        ).any { AccountDeletionPolicy.shouldResetCurrent(it, current, session.authenticated) }
    }

    fun resumeCandidate(context: Context): SavedAccountDeletion? {
        val session = SessionStore(context)
        // A remote session resumes only its own user's deletion; otherwise any pending record is
        // taken.
        return if (session.remote) forUser(context, session.userId) else pending(context).firstOrNull()
    }

    @Synchronized
    fun begin(
        context: Context,
        preview: AccountDeletionPreview,
        proof: DeletionProof,
        clearLegacy: Boolean,
        replaceUnknown: Boolean = false,
    ): SavedAccountDeletion? {
        if (
            !preview.ok ||
            !preview.canDelete ||
            preview.userId.isBlank() ||
            !proof.valid()
        ) return null

        // Without saved state the preview has to name this proof. Saved state with a
        // different proof is replaced only when allowed, the preview names this proof,
        // and the saved deletion is not yet confirmed.
        val existing = forUser(context, preview.userId)
        val previewProof = preview.proof
        val previewMatchesNewProof =
            previewProof != null &&
                previewProof.operationId == proof.operationId &&
                previewProof.receiptToken == proof.receiptToken
        val existingMatchesNewProof =
            existing != null &&
                existing.proof.operationId == proof.operationId &&
                existing.proof.receiptToken == proof.receiptToken
        // Example: with no saved record, a preview naming (op A, token T) accepts new proof (op A,
        // token T), while new proof (op A, token T2) returns null.
        if (existing == null && !previewMatchesNewProof) return null
        // Example: if the saved record is op A and the new proof is op B, it is replaced only when
        // replaceUnknown is set and the preview names op B with its token. A confirmed record is
        // never replaced.
        if (
            existing != null &&
            !existingMatchesNewProof &&
            (!replaceUnknown || !previewMatchesNewProof || existing.confirmed)
        ) return null

        // Confirmation survives only when the same proof is saved again; a new or replacing record
        // starts unconfirmed.
        val saved = SavedAccountDeletion(
            userId = preview.userId,
            proof = proof,
            clearLegacy = clearLegacy,
            confirmed = existingMatchesNewProof && existing?.confirmed == true,
        )
        val editor = prefs(context).edit()
        // The replaced record's key is removed in the same commit as the new write, so both change
        // or neither does.
        existing?.takeIf { !existingMatchesNewProof }?.let {
            editor.remove(PREFIX + it.proof.operationId)
        }
        return if (
            editor.putString(
                PREFIX + proof.operationId,
                encode(saved),
            ).commit()
        ) saved else null
    }

    @Synchronized
    fun markCompleted(
        context: Context,
        saved: SavedAccountDeletion,
        result: AccountDeletionResult,
    ): Boolean {
        // A result carrying another operation id, or any state other than completed, never
        // confirms this record.
        if (
            !result.ok ||
            !result.completed ||
            result.state != "completed" ||
            result.operationId != saved.proof.operationId
        ) return false
        // The stored record must still match the caller's user and receipt token, so a stale copy
        // cannot confirm a record that begin has since replaced.
        val current = find(context, saved.proof.operationId) ?: return false
        if (
            current.userId != saved.userId ||
            current.proof.receiptToken != saved.proof.receiptToken
        ) return false
        return prefs(context).edit()
            .putString(
                PREFIX + current.proof.operationId,
                encode(
                    SavedAccountDeletion(
                        current.userId,
                        current.proof,
                        current.clearLegacy,
                        confirmed = true,
                    ),
                ),
            ).commit()
    }

    @Synchronized
    fun finishConfirmed(context: Context): Boolean {
        // Every confirmed deletion is processed, even after an earlier one fails.
        var allDone = true
        // A failed step leaves the record in place, so a later call retries it.
        for (deletion in pending(context).filter { it.confirmed }) {
            val sessionDone = SessionStore(context).forgetDeletedUser(deletion.userId)
            val userDataDone = AccountLocalData.clearUser(context, deletion.userId)
            val legacyDone =
                !deletion.clearLegacy ||
                    AccountLocalData.clearLegacy(context)
            if (!sessionDone || !userDataDone || !legacyDone) {
                allDone = false
                continue
            }
            val completion = JSONObject()
                .put(
                    "ownerFingerprint",
                    fingerprint(LocalDataPolicy.owner(deletion.userId, true)),
                )
                .put("legacyCleared", deletion.clearLegacy)
                .toString()
            // The receipt is dropped and the notice is written in one commit. With several
            // confirmed deletions, each success overwrites the single notice, so only the last one
            // remains.
            if (
                !prefs(context).edit()
                    .remove(PREFIX + deletion.proof.operationId)
                    .putString(COMPLETION, completion)
                    .commit()
            ) allDone = false
        }
        return allDone
    }

    @Synchronized
    fun consumeCompletion(context: Context): AccountDeletionCompletion? {
        // A missing or invalid notice returns null and is left stored; a valid notice is returned
        // only if its removal commits.
        val current = completion(context) ?: return null
        return if (prefs(context).edit().remove(COMPLETION).commit()) current else null
    }

    private fun encode(saved: SavedAccountDeletion) =
        JSONObject()
            .put("userId", saved.userId)
            .put("operationId", saved.proof.operationId)
            .put("receiptToken", saved.proof.receiptToken)
            .put("clearLegacy", saved.clearLegacy)
            .put("confirmed", saved.confirmed)
            .toString()

    /**
     * Missing fields become empty strings or false. A blank user id or an invalid proof makes the
     * record decode to null.
     */
    private fun decode(raw: String): SavedAccountDeletion? = runCatching {
        val json = JSONObject(raw)
        val proof = DeletionProof(
            operationId = json.optString("operationId"),
            receiptToken = json.optString("receiptToken"),
        )
        SavedAccountDeletion(
            userId = json.optString("userId"),
            proof = proof,
            clearLegacy = json.optBoolean("clearLegacy"),
            confirmed = json.optBoolean("confirmed"),
        ).takeIf { it.userId.isNotBlank() && proof.valid() }
    }.getOrNull()
}
