/*
 * Holds the goods-list filter settings and applies them in one pass. Kind, trust tags, region and
 * price range narrow the list, then an optional sort orders it.
 */
package com.braririo.app.data

data class GoodsFilter(
    val sortType: String = "default",
    val trusts: Set<String> = emptySet(),
    val trustOr: Boolean = false,
    val region: String? = null,
    val priceMin: Int? = null,
    val priceMax: Int? = null,
    val kind: String = Goods.KIND_STARTER,
) {
    val hasPrice: Boolean get() = priceMin != null || priceMax != null
    val hasBoard: Boolean get() = trusts.isNotEmpty()

    fun apply(src: List<Goods>): List<Goods> {
        // A sequence keeps the chained filters lazy, and nothing runs until toList.
        var r = src.asSequence()
        // type filter first (default starter)
        if (kind.isNotEmpty()) r = r.filter { it.kind == kind }
        // trust board: and / or
        if (trusts.isNotEmpty()) {
            // With trustOr, an item needs any one selected tag, so trusts {a,b} passes tags {a}.
            // Otherwise it needs both a and b.
            r = if (trustOr) r.filter { g -> trusts.any { g.trustTags.contains(it) } }
                else r.filter { g -> trusts.all { g.trustTags.contains(it) } }
        }
        // region
        region?.let { reg -> r = r.filter { it.region == reg } }
        // price range
        priceMin?.let { lo -> r = r.filter { (it.haoJia.toIntOrNull() ?: 0) >= lo } }
        priceMax?.let { hi -> r = r.filter { (it.haoJia.toIntOrNull() ?: 0) <= hi } }
        // sort
        r = when (sortType) {
            "price_asc" -> r.sortedBy { it.haoJia.toIntOrNull() ?: 0 }
            "price_desc" -> r.sortedByDescending { it.haoJia.toIntOrNull() ?: 0 }
            "newest" -> r.sortedBy { it.publishedHours }
            "heat_desc" -> r.sortedByDescending { it.heat }
            else -> r
        }
        return r.toList()
    }
}
