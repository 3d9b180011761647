/*
 * Keeps the ten most recent search queries for the current session owner as one separator-joined
 * preference string. list merges them with a shared legacy store, keyed by lowercase, until clear
 * sets the hide flag; add writes only the owner's store, newest first.
 */
package com.braririo.app.data

import android.content.Context

class SearchHistory(context: Context) {

    private val app = context.applicationContext
    /**
     * A function, so each call reads the current owner; the legacy store is fixed at construction.
     */
    private fun prefs() = AccountLocalData.preferences(app, PREFS, SessionStore(app).owner)
    private val legacy = AccountLocalData.legacy(app, PREFS)

    private fun parse(raw: String): List<String> = raw.split(SEP).map { it.trim() }.filter { it.isNotEmpty() }

    fun list(): List<String> = prefs().let { prefs ->
        val legacyEntries = if (prefs.getBoolean(AccountLocalData.HIDE_ALL_LEGACY, false)) emptyList()
            else parse(legacy.getString(KEY, "").orEmpty())
        LocalDataPolicy.merge(parse(prefs.getString(KEY, "").orEmpty()), legacyEntries, emptySet()) { it.lowercase() }.take(MAX)
    }

    fun hasVisibleLegacy(): Boolean = prefs().let {
        !it.getBoolean(AccountLocalData.HIDE_ALL_LEGACY, false) &&
            parse(legacy.getString(KEY, "").orEmpty()).isNotEmpty()
    }

    fun add(query: String) {
        val q = query.trim()
        if (q.isEmpty()) return
        val prefs = prefs()
        val cur = parse(prefs.getString(KEY, "").orEmpty())
        // Adding "cats" to [Cats, dogs] gives [cats, dogs], since the case-insensitive match is
        // dropped.
        val next = (listOf(q) + cur.filterNot { it.equals(q, ignoreCase = true) }).take(MAX)
        prefs.edit().putString(KEY, next.joinToString(SEP)).apply()
    }

    fun clear() {
        prefs().edit().remove(KEY).putBoolean(AccountLocalData.HIDE_ALL_LEGACY, true).apply()
    }

    companion object {
        private const val PREFS = "braririo_search"
        private const val KEY = "history"
        private const val SEP = "\u0001"
        private const val MAX = 10
    }
}
