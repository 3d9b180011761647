/*
 * Keeps each owner's favorite goods numbers in per-owner preferences from AccountLocalData, stored
 * as one string of entries with the newest first. Older favorites come from a shared legacy
 * preference, either a serialized string or a plain id set. They are combined with the owner's
 * entries through LocalDataPolicy.merge and filtered by a per-owner hidden set. Removing a number
 * adds it to that hidden set so a legacy copy stays out of view, and saving with reveal takes it
 * back out when the number is favorited again.
 */
package com.braririo.app.data

import android.content.Context

/**
 * 찜. 새로 찜한 항목은 목록 맨 앞에 둔다. 구버전(ids) 기록은 찜한 시각을 모르니 0으로 둔다.
 */
class FavStore(context: Context, private val fixedOwner: String? = null) {
    private val app = context.applicationContext
    private val legacy = AccountLocalData.legacy(app, PREFS)

    /**
     * The owner is looked up on every call, so without fixedOwner the store follows session
     * changes; forOwner pins one owner.
     */
    private fun owner(): String = fixedOwner ?: SessionStore(app).owner

    private fun prefs(owner: String) = AccountLocalData.preferences(app, PREFS, owner)

    fun forOwner(owner: String) = FavStore(app, owner)

    fun ownedEntries(): List<FavEntry> = owned(owner())

    private fun owned(owner: String): List<FavEntry> =
        parse(prefs(owner).getString(KEY, "").orEmpty())

    /**
     * The serialized string wins whenever the key exists; only when it is absent is the old id set
     * read, with every entry timestamped 0.
     */
    private fun legacyEntries(): List<FavEntry> =
        legacy.getString(KEY, null)?.let(::parse)
            ?: legacy.getStringSet(OLD_KEY, emptySet()).orEmpty()
                .map { FavEntry(it, 0L) }

    fun entries(): List<FavEntry> =
        entries(owner())

    private fun entries(owner: String): List<FavEntry> =
        LocalDataPolicy.merge(
            owned(owner),
            legacyEntries(),
            prefs(owner).getStringSet(AccountLocalData.HIDDEN_LEGACY, emptySet()).orEmpty(),
            FavEntry::goodsNo,
        )

    /**
     * True when some legacy entry is neither owned nor hidden, meaning it is still showing through
     * the merged view.
     */
    fun hasVisibleLegacy(): Boolean {
        val owner = owner()
        val owned = owned(owner).map { it.goodsNo }.toSet()
        val hidden = prefs(owner).getStringSet(AccountLocalData.HIDDEN_LEGACY, emptySet()).orEmpty()
        return legacyEntries().any { it.goodsNo !in owned && it.goodsNo !in hidden }
    }

    /**
     * True when has() reports the number through the merged view but the owner's own list lacks
     * it.
     */
    fun legacyOnly(goodsNo: String): Boolean =
        owned(owner()).none { it.goodsNo == goodsNo } && has(goodsNo)

    fun has(goodsNo: String) = entries().any { it.goodsNo == goodsNo }

    fun recordRemote(goodsNo: String, on: Boolean) {
        val owner = owner()
        if (!on) {
            remove(owner, setOf(goodsNo))
            return
        }
        val current = owned(owner)
        if (current.any { it.goodsNo == goodsNo }) {
            save(owner, current, setOf(goodsNo))
        } else {
            // The new entry is prepended, which keeps the list newest first; a number already
            // present keeps its original time.
            save(owner, listOf(FavEntry(goodsNo, System.currentTimeMillis())) + current, setOf(goodsNo))
        }
    }

    /** 토글 후 현재 상태. */
    fun toggle(goodsNo: String): Boolean {
        val owner = owner()
        // The merged view is checked, so an item seen only through legacy is toggled off by hiding
        // it rather than added again.
        return if (entries(owner).any { it.goodsNo == goodsNo }) {
            remove(owner, setOf(goodsNo))
            false
        } else {
            save(
                owner,
                listOf(FavEntry(goodsNo, System.currentTimeMillis())) + owned(owner),
                setOf(goodsNo),
            )
            true
        }
    }

    fun remove(goodsNos: Collection<String>) {
        remove(owner(), goodsNos.toSet())
    }

    private fun remove(owner: String, drop: Set<String>) {
        val preferences = prefs(owner)
        // Adding to hidden suppresses legacy copies, while the owned list is filtered separately
        // below.
        val hidden = preferences.getStringSet(AccountLocalData.HIDDEN_LEGACY, emptySet()).orEmpty() + drop
        preferences.edit().putStringSet(AccountLocalData.HIDDEN_LEGACY, hidden).apply()
        save(owner, owned(owner).filterNot { it.goodsNo in drop })
    }

    fun replaceRemote(remote: List<FavEntry>) {
        val owner = owner()
        val preferences = prefs(owner)
        val known = LocalDataPolicy.knownFavorites(
            owned(owner),
            remote,
            preferences.getStringSet(AccountLocalData.HIDDEN_LEGACY, emptySet()).orEmpty(),
        )
        save(owner, known)
    }

    private fun save(owner: String, list: List<FavEntry>, reveal: Set<String> = emptySet()) {
        val preferences = prefs(owner)
        // For example, entries (A, 5, not stale) and (B, 0, stale) become "A" FIELD "5" FIELD "0"
        // SEP "B" FIELD "0" FIELD "1".
        val serialized = list.joinToString(SEP) { "${it.goodsNo}$FIELD${it.atMillis}$FIELD${if (it.stale) 1 else 0}" }
        val editor = preferences.edit().putString(KEY, serialized)
        if (reveal.isNotEmpty()) {
            // Taking revealed numbers out of hidden lets a re-added favorite show again.
            val hidden = preferences.getStringSet(AccountLocalData.HIDDEN_LEGACY, emptySet()).orEmpty() - reveal
            editor.putStringSet(AccountLocalData.HIDDEN_LEGACY, hidden)
        }
        editor.apply()
    }

    /**
     * An empty raw string splits into one empty chunk with no time field, which is dropped, so the
     * result is empty. A missing third field reads as not stale.
     */
    private fun parse(raw: String): List<FavEntry> = raw.split(SEP).mapNotNull { chunk ->
        val parts = chunk.split(FIELD)
        val no = parts.getOrNull(0).orEmpty()
        val at = parts.getOrNull(1)?.toLongOrNull() ?: return@mapNotNull null
        if (no.isEmpty()) null else FavEntry(no, at, parts.getOrNull(2) == "1")
    }

    companion object {
        private const val PREFS = "braririo_fav"
        private const val KEY = "entries"
        private const val OLD_KEY = "ids"
        private const val SEP = "\u0001"
        private const val FIELD = "\u0002"
    }
}
