/*
 * Keeps up to ten recently opened game ids in preferences chosen by SessionStore's owner. Reads
 * merge these ids with an older shared file, while writes go only to the owner's file. games()
 * maps the ids to catalog entries and skips those CatalogStore cannot find.
 */
package com.braririo.app.data

import android.content.Context
import android.content.SharedPreferences

class RecentGames(context: Context) {
    private val app = context.applicationContext
    private val legacy: SharedPreferences =
        AccountLocalData.legacy(app, PREFS)

    /**
     * Resolved on every call, so a change of owner takes effect without recreating this object.
     */
    private fun prefs() = AccountLocalData.preferences(app, PREFS, SessionStore(app).owner)

    private fun parse(raw: String) = raw.split(SEP)
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    fun ids(): List<String> {
        // 合并当前 owner 与旧存储中的记录，最多 MAX 条。
        return LocalDataPolicy.merge(
            parse(prefs().getString(KEY, "").orEmpty()),
            parse(legacy.getString(KEY, "").orEmpty()),
            emptySet(),
        ) { it }.take(MAX)
    }
    fun hasVisibleLegacy(): Boolean {
        // True when the older file holds any id missing from the owner's list.
        return parse(legacy.getString(KEY, "").orEmpty()).any { it !in parse(prefs().getString(KEY, "").orEmpty()) }
    }

    fun games(): List<GameItem> = ids().mapNotNull(CatalogStore::find)

    fun touch(gameId: String) {
        val id = gameId.trim()
        if (id.isEmpty()) return
        val preferences = prefs()
        // Moves the id to the front: touching "b" on [a, b, c] gives [b, a, c], which is then cut
        // to MAX.
        val next = (listOf(id) + parse(preferences.getString(KEY, "").orEmpty()).filterNot { it == id }).take(MAX)
        preferences.edit().putString(KEY, next.joinToString(SEP)).apply()
    }

    companion object {
        private const val PREFS = "braririo_recent_games"
        private const val KEY = "ids"
        private const val MAX = 10
        private const val SEP = "\u0001"
    }
}
