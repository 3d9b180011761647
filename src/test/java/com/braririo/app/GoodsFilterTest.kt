/*
 * Unit-tests GoodsFilter.apply over four goods that differ in price, heat, age in hours, region,
 * trust tags and kind. Each case states which goods numbers survive and in what order.
 */
package com.braririo.app

import com.braririo.app.data.Goods
import com.braririo.app.data.GoodsFilter
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules behind the goods list's tabs, chips and dialogs. */
class GoodsFilterTest {
    /**
     * Fixes the remaining Goods fields to constants; kind defaults to starter.
     */
    private fun goods(no: String, price: String, heat: Int, hours: Int, region: String, tags: List<String>, kind: String = "starter") =
        Goods(no, "t$no", "g", region, "s", price, heat, tags, "", hours, "#FFFFFF", kind = kind)

    private val all = listOf(
        goods("1", "300", 5, 10, "日服", listOf("找回包赔")),
        goods("2", "100", 9, 30, "台服", listOf("顶级账号")),
        goods("3", "abc", 1, 1, "日服", listOf("找回包赔", "顶级账号")),
        goods("4", "200", 7, 5, "日服", emptyList(), kind = "finished"),
    )

    private fun nos(filter: GoodsFilter) = filter.apply(all).map { it.goodsNo }

    @Test
    fun sortsByPriceHeatAndAge() {
        // The default filter drops goods 4, whose kind is finished, and keeps the input order;
        // kind set to "" keeps all four.
        assertEquals(listOf("1", "2", "3"), nos(GoodsFilter()))
        // The unparseable price abc sorts as the lowest: first when ascending, last when
        // descending.
        assertEquals(listOf("3", "2", "1"), nos(GoodsFilter(sortType = "price_asc")))
        assertEquals(listOf("1", "2", "3"), nos(GoodsFilter(sortType = "price_desc")))
        assertEquals(listOf("2", "1", "3"), nos(GoodsFilter(sortType = "heat_desc")))
        // newest orders by hours ascending: 3 at 1 hour, 1 at 10 hours, 2 at 30 hours.
        assertEquals(listOf("3", "1", "2"), nos(GoodsFilter(sortType = "newest")))
        assertEquals(listOf("1", "2", "3", "4"), nos(GoodsFilter(kind = "")))
    }

    @Test
    fun filtersByPriceRegionAndTrust() {
        // The range 150 to 300 keeps the 300 item, so the upper bound is inclusive, and it
        // excludes abc once a minimum is set.
        assertEquals(listOf("1"), nos(GoodsFilter(priceMin = 150, priceMax = 300)))
        // A maximum of 100 keeps both the 100 item and the unparseable one.
        assertEquals(listOf("2", "3"), nos(GoodsFilter(priceMax = 100)))
        assertEquals(listOf("1", "3"), nos(GoodsFilter(region = "日服")))
        // By default a good must carry every listed trust tag; trustOr keeps goods that carry any
        // one of them.
        assertEquals(listOf("3"), nos(GoodsFilter(trusts = setOf("找回包赔", "顶级账号"))))
        assertEquals(listOf("1", "2", "3"), nos(GoodsFilter(trusts = setOf("找回包赔", "顶级账号"), trustOr = true)))
        assertEquals(listOf("4"), nos(GoodsFilter(kind = "finished", region = "日服", priceMin = 200)))
    }
}
