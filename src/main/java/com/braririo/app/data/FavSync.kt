/*
 * Runs favorite server calls on background threads and records the results in a FavStore pinned to
 * the session owner captured at call time. Each operation snapshots the session and stops if it is
 * no longer current. Local writes happen inside applyIfCurrent, so they apply only while that
 * snapshot still matches. The callback is posted to the main thread only if the snapshot taken
 * after those writes is still current. pull replaces local entries with the server list, toggle
 * reconciles one item, and remove deletes a selection.
 */
package com.braririo.app.data

import android.os.Handler
import android.os.Looper
import kotlin.concurrent.thread

/**
 * 찜 서버 동기화. 로컬 FavStore를 캐시로 두고 서버와 맞춘다:
 *  - pull: 서버 목록을 로컬에 반영.
 *  - toggle: 서버에 토글을 반영하고 결과를 로컬에 기록. 실패하면 로컬만 토글.
 * 콜백은 세션이 그대로일 때만 메인 스레드로 돌아온다.
 */
object FavSync {
    /**
     * Posts callbacks onto the main looper.
     */
    private val main = Handler(Looper.getMainLooper())

    fun pull(store: FavStore, session: SessionStore, done: () -> Unit) {
        val s = session.snapshot()
        val account = store.forOwner(s.owner)
        thread(name = "braririo-fav") {
            // If the session changed before the thread ran, done is never called.
            if (!session.isCurrent(s)) return@thread
            val remote = CatalogApi.favorites(s.token, session.appContext)
            // Starting from s means a failed fetch (null) still calls done while the session is
            // unchanged.
            var after = s
            remote?.let {
                session.applyIfCurrent(s) {
                    session.adoptSid(it.token)
                    account.replaceRemote(it.entries)
                    it.goods.forEach(CatalogStore::putOne)
                    after = session.snapshot()
                }
            }
            main.post { if (session.isCurrent(after)) done() }
        }
    }

    fun toggle(store: FavStore, session: SessionStore, goodsNo: String, done: (Boolean) -> Unit) {
        val s = session.snapshot()
        val account = store.forOwner(s.owner)
        thread(name = "braririo-fav-toggle") {
            if (!session.isCurrent(s)) return@thread
            // Computed before any network call, from the owner's local state.
            val localOnly = account.legacyOnly(goodsNo)
            val id = goodsNo.toLongOrNull()
            val current = account.has(goodsNo)
            // 정수 id가 아니거나 로컬 전용 찜이면 서버를 건드리지 않는다.
            val applied: FavToggle? = if (id == null || localOnly) null else when {
                // The server result is ignored here; the local removal in the current branch below
                // runs either way.
                current -> {
                    CatalogApi.favoritesRemove(listOf(goodsNo), s.token, session.appContext)
                    null
                }
                else -> {
                    // The server list is fetched first so an item already there is recorded as on
                    // without calling favoritesToggle.
                    val snapshot = CatalogApi.favorites(s.token, session.appContext)
                    // A missing or blank token from the fetch falls back to the snapshot token.
                    val base = snapshot?.token?.takeIf(String::isNotBlank) ?: s.token
                    when {
                        snapshot?.entries?.any { it.goodsNo == goodsNo } == true ->
                            FavToggle(true, true, goodsNo, base)
                        else -> CatalogApi.favoritesToggle(goodsNo, base, session.appContext)
                    }
                }
            }
            var liked = false
            var after: SessionSnapshot? = null
            session.applyIfCurrent(s) {
                // For example, with goodsNo "42" and current true, the item is removed locally and
                // liked is false, whatever the server returned.
                liked = if (localOnly || (id != null && current)) {
                    // 로컬 전용이거나 서버에서 지운 찜은 로컬에서도 제거한다.
                    account.remove(listOf(goodsNo))
                    false
                } else when {
                    // When the server was skipped or failed, only the local state is flipped.
                    applied == null || !applied.ok -> account.toggle(goodsNo)
                    else -> {
                        session.adoptSid(applied.token)
                        account.recordRemote(goodsNo, applied.on)
                        applied.on
                    }
                }
                after = session.snapshot()
            }
            // after stays null when applyIfCurrent skipped its block, so no callback follows.
            main.post { val current = after; if (current != null && session.isCurrent(current)) done(liked) }
        }
    }

    /**
     * 선택 삭제: 서버에서 지울 대상(remoteFavoriteRemoval)을 서버에서 지우고 로컬에서도 제거한다.
     */
    fun remove(store: FavStore, session: SessionStore, nos: Collection<String>, done: () -> Unit) {
        val s = session.snapshot()
        val account = store.forOwner(s.owner)
        val selected = nos.toSet()
        // An empty selection calls done at once on the caller's thread, with no thread or session
        // check.
        if (selected.isEmpty()) { done(); return }
        thread(name = "braririo-fav-remove") {
            if (!session.isCurrent(s)) return@thread
            // Owned numbers let LocalDataPolicy decide which selected items are sent to the
            // server.
            val known = account.ownedEntries().mapTo(mutableSetOf()) { it.goodsNo }
            CatalogApi.favoritesRemove(
                LocalDataPolicy.remoteFavoriteRemoval(selected, known),
                s.token,
                session.appContext,
            )
            var after: SessionSnapshot? = null
            session.applyIfCurrent(s) {
                // Every selected number is removed locally, whatever the server call returned.
                account.remove(selected)
                after = session.snapshot()
            }
            main.post { val current = after; if (current != null && session.isCurrent(current)) done() }
        }
    }
}
