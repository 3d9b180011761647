/*
 * Holds one listed game account and derives display text from its fields. metaLine builds on
 * regionLine, and two filters split trustTags using the companion constants.
 */
package com.braririo.app.data

data class Goods(
    val goodsNo: String,
    val title: String,
    val gameName: String,
    val region: String,
    val server: String,
    val haoJia: String,
    val heat: Int,
    val trustTags: List<String>,
    val publishedHint: String,
    val publishedHours: Int,
    val coverHex: String,
    val coverUrl: String = "",
    val summary: String = "",
    val gallery: List<String> = emptyList(),
    val specs: List<SpecRow> = emptyList(),
    val kind: String = KIND_STARTER,
    val keepTick: KeepTick? = null,
    val packages: List<GoodsPackage> = emptyList(),
) {
    /**
     * Any kind other than KIND_FINISHED, including an unknown value, gets the starter label.
     */
    val kindLabel: String get() = if (kind == KIND_FINISHED) "成品号" else "初始号"

    fun regionLine(sep: String = " | "): String {
        // Blank parts are dropped after trimming, and distinct collapses a region equal to its
        // server, so "A" and "A" give "A".
        val parts = listOf(region.trim(), server.trim()).filter { it.isNotEmpty() }
        return parts.distinct().joinToString(sep)
    }

    fun metaLine(): String =
        listOf(gameName.trim(), regionLine()).filter { it.isNotEmpty() }.joinToString(" | ")

    fun sellingChips(): List<String> =
        trustTags.filter { it == CHIP_KEEP_TICK }.distinct()

    fun extraTrustTags(): List<String> =
        trustTags.filter { it !in KIND_LABELS && it != CHIP_KEEP_TICK }

    companion object {
        const val KIND_STARTER = "starter"
        const val KIND_FINISHED = "finished"
        const val CHIP_KEEP_TICK = "买后代肝"
        val KIND_LABELS = setOf("初始号", "成品号")
    }
}
