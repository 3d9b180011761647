/*
 * Serves fixed in-memory data for the home feed, the game list, sort and filter options and the
 * help center, and derives goods, deal statistics and search hits on demand. Goods are never
 * stored. goodsFor rebuilds six items from the matching game on every call, and goodsByNo and
 * search walk every game through it, so each lookup rebuilds lists. Deal figures come from hashing
 * the game id, so a given id always gives the same number. All data is read-only, and the calls
 * need no particular order.
 */
package com.braririo.app.data

import com.braririo.app.R

/**
 * 本地 Mock 数据源：首页、商品、会话与帮助中心的静态数据。
 */
object MockCatalog {

    /**
     * Every link and image URL below is built from ORIGIN. HOME_IMG builds on it too, so changing
     * ORIGIN moves all home assets as well.
     */
    private const val ORIGIN = "https://shop.example"
    private const val HOME_IMG = "$ORIGIN/static/img/home"

    /** 游戏列表。 */
    val games: List<GameItem> = listOf(
        GameItem("azur",   "碧蓝航线",         "B", "#3D7CFF", R.drawable.game_azur),
        GameItem("nikke",  "胜利女神：NIKKE",  "N", "#2C2C2C", R.drawable.game_nikke),
        GameItem("fgo",    "命运-冠位指定",    "F", "#8B1E3F", R.drawable.game_fgo),
        GameItem("uma",    "赛马娘",           "S", "#E89B3C", R.drawable.game_uma),
        GameItem("bd2",    "棕色尘埃2",        "B", "#5B4CFF", R.drawable.game_bd2),
        GameItem("ptcgp",  "宝可梦 TCG Pocket","P", "#3D9A8C", R.drawable.game_ptcgp),
        GameItem("hs",     "炉石传说",         "L", "#C45A12", R.drawable.game_hs),
        GameItem("eden",   "另一个伊甸",       "Y", "#4D9DE0", R.drawable.game_eden)
    )

    /** 区域筛选。 */
    val regions: List<String> = listOf("日服", "国际服", "台服")

    val sortList: List<SortOption> = listOf(
        SortOption("default", "综合排序"),
        SortOption("newest", "最近发布"),
        SortOption("price_asc", "号价从低到高"),
        SortOption("price_desc", "号价从高到低"),
        SortOption("heat_desc", "热度从高到低")
    )

    val quickFilters: List<FilterChip> = listOf(
        FilterChip("recover_indemnity", "找回包赔"),
        FilterChip("top_account", "顶级账号")
    )

    /**
     * hotGames reuses the games list itself, so the home feed shows all eight games in their
     * declared order.
     */
    val home: HomeFeed = HomeFeed(
        banners = listOf(
            Banner("$HOME_IMG/banner-new-stock.svg", "$ORIGIN/buy/", "新号上架，全场找回包赔")
        ),
        kingKong = listOf(
            KingKongEntry("账号选购", "$ORIGIN/buy/", "$HOME_IMG/kingkong-buy.svg"),
            KingKongEntry("装备道具", "$ORIGIN/buy/", "$HOME_IMG/kingkong-package.svg"),
            KingKongEntry("账号估值", "$ORIGIN/contact/", "$HOME_IMG/kingkong-valuation.svg"),
            KingKongEntry("账号回收", "$ORIGIN/contact/", "$HOME_IMG/kingkong-recycle.svg"),
            KingKongEntry("中介担保", "$ORIGIN/contact/", "$HOME_IMG/kingkong-escrow.svg")
        ),
        coupon = HomeCoupon("新人专享券", "注册即领", "50", "$ORIGIN/accounts/register/"),
        exclusive = ExclusiveZone(
            lead = ExclusiveEntry(
                "专属客服帮你挑号",
                "$ORIGIN/contact/",
                "一对一 / 找回包赔",
                "$HOME_IMG/exclusive-lead.svg",
                "直播圆梦"
            ),
            services = listOf(
                ExclusiveEntry("限时秒杀", "$ORIGIN/buy/", imageUrl = "$HOME_IMG/exclusive-valuation.svg"),
                ExclusiveEntry("买号福利", "$ORIGIN/accounts/register/", imageUrl = "$HOME_IMG/exclusive-recycle.svg"),
                ExclusiveEntry("找回包赔", "$ORIGIN/contact/", imageUrl = "$HOME_IMG/exclusive-escrow.svg"),
                ExclusiveEntry("查单售后", "$ORIGIN/orders/query/", imageUrl = "$HOME_IMG/exclusive-aftersale.svg")
            )
        ),
        hotGames = games
    )

    /** 即时通讯会话，当前为空集合。 */
    val conversations: List<Conversation> = emptyList()

    /**
     * These ids are the keys that helpFaqsOf filters on. Each FAQ's second field must equal one of
     * them; for example, "pay" selects pay_how and pay_close.
     */
    val helpTags: List<HelpTag> = listOf(
        HelpTag("buy", "买号须知"),
        HelpTag("pay", "支付与成交"),
        HelpTag("after", "包赔与售后"),
        HelpTag("safe", "账号安全")
    )

    /**
     * FAQ ids must stay unique, because helpFaq returns only the first match.
     */
    val helpFaqs: List<HelpFaq> = listOf(
        HelpFaq("buy_handoff", "buy", "购买账号后如何交接？",
            "成交后由平台客服一对一协助交接。本单不支持砍价。支付与售后下一刀接 shop.example。"),
        HelpFaq("buy_no", "buy", "商品编号在哪里看？",
            "列表卡片、订单详情都能看到商品编号，点编号即可复制。"),
        HelpFaq("buy_price", "buy", "号价包含哪些费用？",
            "号价是商品标价。支付收银台下一刀接 shop.example。"),
        HelpFaq("pay_how", "pay", "如何付款？",
            "待付款订单点继续支付。支付收银台 / 花呗下一刀接 shop.example，当前为占位。"),
        HelpFaq("pay_close", "pay", "待付款订单多久关闭？",
            "下单后 15 分钟内未支付将自动关闭。"),
        HelpFaq("after_cover", "after", "找回包赔怎么生效？",
            "带「找回包赔」信任标的商品，成交后由平台协助找回。"),
        HelpFaq("after_apply", "after", "如何申请售后？",
            "已完成订单可在订单详情申请售后，进入售后列表查看进度。申请表单 / 工单下一刀接 shop.example。"),
        HelpFaq("safe_login", "safe", "登录需要短信吗？",
            "当前是本地游客会话，获取验证码后任意 6 位即可。短信 / 微信下一刀接 shop.example。"),
        HelpFaq("safe_cs", "safe", "怎么联系客服？",
            "帮助中心底栏「咨询客服」、商品详情咨询都会进联系客服页。")
    )

    /** 每个游戏下固定的 6 条示例商品；未知游戏返回空列表。 */
    fun goodsFor(gameId: String): List<Goods> {
        // An unknown id returns an empty list before any goods are built. The code is the id in
        // upper case, so "azur" gives goods numbers like KSAZUR1001.
        val g = games.find { it.id == gameId } ?: return emptyList()
        val code = g.id.uppercase()
        // Local helper that prefixes every title with the game name and defaults kind to
        // "starter".
        fun goods(
            suffix: String,
            title: String,
            region: String,
            server: String,
            price: String,
            heat: Int,
            tags: List<String>,
            publishedHours: Int,
            publishedHint: String,
            cover: String,
            kind: String = Goods.KIND_STARTER
        ): Goods = Goods("KS$code$suffix", "${g.name} $title", g.name, region, server, price,
            heat, tags, publishedHint, publishedHours, cover, kind = kind)
        // Items 1001 and 1004 use the game's icon colour as their cover, and the others use fixed
        // hex values. Items 1002 and 1005 fall back to the starter kind.
        return listOf(
            goods("1001", "日服 官服 成品号", "日服", "官服", "1280", 326, listOf("放心买", "找回包赔"), 2, "2小时前发布", g.iconHex, Goods.KIND_FINISHED),
            goods("1002", "国际服 初始号", "国际服", "Asia", "680", 91, listOf("找回包赔"), 26, "昨天发布", "#FAFAFA"),
            goods("1003", "台服 成品号", "台服", "一区", "4599", 12, listOf("顶级账号", "置顶"), 72, "3天前发布", "#EBEBEB", Goods.KIND_FINISHED),
            goods("1004", "日服 官服 成品号", "日服", "官服", "1880", 210, listOf("找回包赔"), 8, "8小时前发布", g.iconHex, Goods.KIND_FINISHED),
            goods("1005", "国际服 初始号", "国际服", "America", "320", 54, listOf("找回包赔"), 40, "2天前发布", "#F0F0F0"),
            goods("1006", "台服 成品号", "台服", "二区", "2680", 18, listOf("找回包赔"), 5, "5小时前发布", "#E8E8E8", Goods.KIND_FINISHED)
        )
    }

    /**
     * The search is lazy and stops at the first match. "KSNIKKE1003" builds the azur goods, then
     * the nikke goods, and stops there. An unmatched number returns null.
     */
    fun goodsByNo(goodsNo: String): Goods? =
        games.asSequence().flatMap { goodsFor(it.id).asSequence() }.firstOrNull { it.goodsNo == goodsNo }

    fun helpFaq(id: String): HelpFaq? = helpFaqs.find { it.id == id }

    /**
     * Results keep their declared order, and an unknown tag gives an empty list.
     */
    fun helpFaqsOf(tagId: String): List<HelpFaq> = helpFaqs.filter { it.tagId == tagId }

    /**
     * Because conversations is empty, this currently returns 0.
     */
    fun unreadCount(): Int = conversations.sumOf { it.unread }

    /** 按 gameId 哈希得到的稳定估算值，范围 36..125。 */
    fun yesterdayDeals(gameId: String): Int = 36 + (gameId.hashCode().and(0x7fffffff) % 90)

    /**
     * Ranks start at 1. sortedByDescending is stable, so games with equal counts keep their
     * declared order.
     */
    fun yesterdayDealRanks(): List<DealRank> = games
        .map { it to yesterdayDeals(it.id) }
        .sortedByDescending { it.second }
        .mapIndexed { index, (game, count) -> DealRank(index + 1, game, count) }

    /**
     * The total sums the same per-game values that the ranks show, so it always matches their sum.
     */
    fun yesterdayDealTotal(): Int = games.sumOf { yesterdayDeals(it.id) }

    /**
     * 搜索：游戏名包含命中（游戏直达）+ 商品编号命中（查单）。
     */
    fun search(query: String): List<SearchHit> {
        // The query is trimmed before the empty check, so a query of only spaces returns no hits.
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        // Game hits come from CatalogStore.games, while the goods-number hits below walk this
        // object's games. Both use case-insensitive substring matching.
        val byGame = CatalogStore.games.filter { it.name.contains(q, ignoreCase = true) }
            .map { SearchHit(it.name, it.iconHex, it.letter, it.iconRes, gameId = it.id) }
        // A query such as "1001" matches that suffix in every game, which gives eight goods hits.
        // These hits come after the game hits.
        val byNo = games.asSequence()
            .flatMap { goodsFor(it.id).asSequence() }
            .filter { it.goodsNo.contains(q, ignoreCase = true) }
            .map {
                // The game is found again by its name. If no name matches, the hit falls back to
                // coverHex, the letter "K" and icon resource 0.
                val g = games.find { gm -> gm.name == it.gameName }
                SearchHit(it.goodsNo, g?.iconHex ?: it.coverHex, g?.letter ?: "K", g?.iconRes ?: 0, goodsNo = it.goodsNo, catalogue = "商品")
            }.toList()
        return byGame + byNo
    }

}
