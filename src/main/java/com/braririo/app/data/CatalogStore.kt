/*
 * Keeps the app-wide game catalog and a per-game goods cache in one singleton. refresh() fetches
 * the catalog on a background thread and then posts the new list to every listener on the main
 * looper. observe() registers a listener and calls it at once with the current list. homeFeed()
 * takes hot games from liveHome when it has some, otherwise from featured, otherwise from the
 * first seven games. putGoods fills both the per-game lists and the goodsNo index, so goodsByNo
 * finds items from any game loaded so far.
 */
package com.braririo.app.data

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * 全局目录运行态：游戏目录、商品缓存与目录监听者。
 */
object CatalogStore {
    @Volatile var games: List<GameItem> = emptyList(); private set
    @Volatile var featured: List<GameItem> = emptyList(); private set
    @Volatile var loading = false; private set
    @Volatile var failed = false; private set
    @Volatile private var liveHome: HomeFeed? = null

    private val goodsByGame = ConcurrentHashMap<String, List<Goods>>()
    private val regionsByGame = ConcurrentHashMap<String, List<String>>()   // 游戏 → 区服列表
    private val goodsIndex = ConcurrentHashMap<String, Goods>()      // goodsNo → 商品
    private val listeners = CopyOnWriteArrayList<(List<GameItem>) -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    fun observe(listener: (List<GameItem>) -> Unit) {
        // Runs synchronously on the caller's thread, even before any refresh, so the first call
        // may see an empty list; adding the same lambda twice makes it fire twice.
        listeners.add(listener); listener(games)
    }
    fun remove(listener: (List<GameItem>) -> Unit) { listeners.remove(listener) }

    /** 拉取目录（串行、不并发）。 */
    fun refresh() {
        if (loading) return                      // 防并发：同一时间只跑一个拉取
        loading = true; failed = false
        // Tells listeners on the calling thread before the fetch starts, so they can read loading
        // as true.
        listeners.forEach { it(games) }
        thread(name = "braririo-catalog") {
            val p = CatalogApi.games()
            if (p != null) {
                games = p.games
                // With an empty featured list and 20 games, featured becomes the first 7 games.
                featured = p.featured.ifEmpty { p.games.take(7) }
            }
            // A null result keeps the previous games and featured and only sets failed.
            failed = (p == null)
            loading = false
            // Every posted callback gets this same list, even if a later refresh replaces games
            // before it runs.
            val snapshot = games
            listeners.forEach { main.post { it(snapshot) } }
        }
    }

    fun find(id: String): GameItem? = games.firstOrNull { it.id == id }
    /**
     * A pk of zero or below returns null without scanning.
     */
    fun findByPk(pk: Int): GameItem? = if (pk <= 0) null else games.firstOrNull { it.pk == pk }

    /** 首页 feed：热门游戏优先取 liveHome，否则用精选或前 7 个游戏。 */
    fun homeFeed(): HomeFeed =
        liveHome?.let { if (it.hotGames.isEmpty() && featured.isEmpty()) it.copy(hotGames = games.take(7)) else it.copy(hotGames = if (it.hotGames.isNotEmpty()) it.hotGames else featured) }
            ?: HomeFeed(hotGames = featured.ifEmpty { games.take(7) })

    /** 缓存某游戏的商品列表，可选存该游戏的区服。 */
    fun putGoods(gameId: String, items: List<Goods>, regions: List<String>? = null) {
        // Replaces the game's earlier list, but old index entries stay, so goodsByNo can still
        // return items dropped here.
        goodsByGame[gameId] = items
        // If two items share a goodsNo, the later one wins.
        for (g in items) goodsIndex[g.goodsNo] = g
        // A null regions value keeps any stored list, while an empty list replaces it.
        if (regions != null) regionsByGame[gameId] = regions
    }
    fun regionsFor(gameId: String): List<String>? = regionsByGame[gameId]
    /**
     * Updates only the index, not any per-game list.
     */
    fun putOne(item: Goods) { goodsIndex[item.goodsNo] = item }
    /** 按商品号回查商品。 */
    fun goodsByNo(no: String): Goods? = goodsIndex[no]
    /** 取某游戏已缓存的商品列表；未加载返回 null。 */
    fun goodsFor(gameId: String): List<Goods>? = goodsByGame[gameId]
}
