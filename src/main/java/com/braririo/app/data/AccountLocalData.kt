/*
 * Finds and wipes an account's local preference files. These are per-owner files named through
 * LocalDataPolicy, and legacy files under the bare base names, which cover the owned bases plus
 * two more.
 */
package com.braririo.app.data

import android.content.Context
import android.content.SharedPreferences

object AccountLocalData {
    private val ownedBases = listOf("braririo_fav", "braririo_recent_games", "braririo_search")
    private val legacyBases = ownedBases + listOf("braririo_orders", "braririo_after_sale")

    internal fun preferences(context: Context, base: String, owner: String): SharedPreferences =
        context.applicationContext.getSharedPreferences(
            LocalDataPolicy.preferenceName(base, owner),
            Context.MODE_PRIVATE,
        )


    internal fun legacy(context: Context, base: String): SharedPreferences =
        context.applicationContext.getSharedPreferences(base, Context.MODE_PRIVATE)

    /**
     * Only non-empty strings or string sets count as legacy data; other stored types are ignored.
     */
    fun hasLegacy(context: Context): Boolean =
        legacyBases.any { legacy(context, it).all.values.any { value ->
            when (value) {
                is String -> value.isNotEmpty()
                is Set<*> -> value.isNotEmpty()
                else -> false
            }
        } }

    fun clearUser(context: Context, userId: String): Boolean {
        // A blank id or the dash value returns false without touching storage.
        if (userId.isBlank() || userId == "—") return false
        val owner = LocalDataPolicy.owner(userId, true)
        // map runs every commit before all checks the results, so one failed file does not stop
        // the others from being cleared.
        return ownedBases.map { preferences(context, it, owner).edit().clear().commit() }.all { it }
    }

    fun clearLegacy(context: Context): Boolean =
        legacyBases.map { legacy(context, it).edit().clear().commit() }.all { it }

    const val HIDDEN_LEGACY = "hidden_legacy"
    const val HIDE_ALL_LEGACY = "hide_all_legacy"
}
