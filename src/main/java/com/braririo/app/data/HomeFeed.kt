/*
 * Gathers the home screen's sections into one value. With no arguments it builds an empty feed:
 * empty lists, no coupon, and blank video and float card.
 */
package com.braririo.app.data

data class HomeFeed(
    val banners: List<Banner> = emptyList(),
    val kingKong: List<KingKongEntry> = emptyList(),
    val coupon: HomeCoupon? = null,
    val exclusive: ExclusiveZone = ExclusiveZone(),
    val activities: List<HotActivity> = emptyList(),
    val hotGames: List<GameItem> = emptyList(),
    val brandVideo: BrandVideo = BrandVideo("", ""),
    val floatCard: HomeFloat = HomeFloat("", "", ""),
)
