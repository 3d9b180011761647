/*
 * Keeps each game's last goods filter in app-wide shared preferences, with every key prefixed by
 * the game id so games keep separate filters. The unprefixed big-card flag is shared by all games.
 * save writes each field as a string or boolean, and load reads them back into a GoodsFilter.
 */
package com.braririo.app.data

import android.content.Context
import android.content.SharedPreferences

/** 게임별 마지막 필터 저장 (SharedPreferences, 키 앞에 "gameId." 접두). */
class FilterStore(context: Context, private val gameId: String) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(): GoodsFilter {
        val p = "$gameId."
        // Stored empty strings come back as null. An unparsable price also becomes null, an empty
        // kind falls back to the starter kind, and trusts are split on commas with empty pieces
        // dropped.
        return GoodsFilter(
            sortType = prefs.getString(p + "sort", "default") ?: "default",
            trusts = (prefs.getString(p + "trusts", "") ?: "").split(',').filter { it.isNotEmpty() }.toSet(),
            trustOr = prefs.getBoolean(p + "or", false),
            region = prefs.getString(p + "region", null)?.ifEmpty { null },
            priceMin = prefs.getString(p + "min", null)?.toIntOrNull(),
            priceMax = prefs.getString(p + "max", null)?.toIntOrNull(),
            kind = prefs.getString(p + "kind", Goods.KIND_STARTER)?.ifEmpty { null } ?: Goods.KIND_STARTER,
        )
    }

    fun save(f: GoodsFilter) {
        val p = "$gameId."
        // Null fields are written as empty strings, which load maps back to null.
        prefs.edit()
            .putString(p + "sort", f.sortType)
            .putString(p + "trusts", f.trusts.joinToString(","))
            .putBoolean(p + "or", f.trustOr)
            .putString(p + "region", f.region ?: "")
            .putString(p + "min", f.priceMin?.toString() ?: "")
            .putString(p + "max", f.priceMax?.toString() ?: "")
            .putString(p + "kind", f.kind)
            .apply()
    }

    /** 큰 카드 사용 여부 (게임 무관 전역 설정 — gameId 미사용). */
    fun bigCard(): Boolean = prefs.getBoolean(BIG, false)
    fun setBigCard(v: Boolean) { prefs.edit().putBoolean(BIG, v).apply() }

    companion object { private const val PREFS = "braririo_goods_filter"; private const val BIG = "big_card" }
}
