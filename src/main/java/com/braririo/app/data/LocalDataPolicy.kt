/*
 * Partitions local data between signed-in accounts and guests: owner picks the partition key and
 * preferenceName hashes it into a storage name. The remaining helpers compare owner, token and
 * generation, and merge lists, leaving out hidden keys from the second list.
 */
package com.braririo.app.data

import java.security.MessageDigest

/** 账号与游客本地数据分区策略。 */
object LocalDataPolicy {
    const val GUEST = "guest"

    /**
     * Returns GUEST unless authenticated with an id that is neither blank nor "—"; for example
     * (42, true) gives "user:42".
     */
    fun owner(userId: String, authenticated: Boolean): String =
        if (authenticated && userId.isNotBlank() && userId != "—") "user:$userId" else GUEST

    fun preferenceName(base: String, owner: String): String {
        // The lowercase hex SHA-256 of the owner gives a fixed 64-character suffix for any owner
        // string.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(owner.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return "$base.owner.$digest"
    }

    // 拥有者、token 与代际都必须完全一致。
    fun matches(
        expectedOwner: String,
        expectedToken: String,
        expectedGeneration: Long,
        actualOwner: String,
        actualToken: String,
        actualGeneration: Long,
    ): Boolean =
        expectedOwner == actualOwner &&
            expectedToken == actualToken &&
            expectedGeneration == actualGeneration

    /** 按 key 去重合并：先取 owned，再补上未被隐藏的 legacy 条目，保持首次出现的顺序。 */
    fun <T> merge(
        owned: List<T>,
        legacy: List<T>,
        hidden: Set<String>,
        key: (T) -> String,
    ): List<T> {
        val byKey = LinkedHashMap<String, T>()
        // Owned entries come first and win, so a legacy entry with the same key is dropped.
        owned.forEach { byKey.putIfAbsent(key(it), it) }
        legacy.filter { key(it) !in hidden }.forEach { byKey.putIfAbsent(key(it), it) }
        return byKey.values.toList()
    }

    /** 返回请求中属于已持有集合且为数字 id 的条目。 */
    fun remoteFavoriteRemoval(
        requested: Collection<String>,
        owned: Set<String>,
    ): List<String> =
        requested.filter { it in owned && it.toLongOrNull() != null }

    /** 合并当前账号缓存与服务端快照。 */
    fun knownFavorites(
        owned: List<FavEntry>,
        remote: List<FavEntry>,
        hidden: Set<String>,
    ): List<FavEntry> {
        val byGoods = remote.associateBy { it.goodsNo }
        // Local fields are kept, and only the stale flag comes from a matching remote entry.
        val combined = owned.map { local ->
            byGoods[local.goodsNo]?.let { fresh -> local.copy(stale = fresh.stale) } ?: local
        }
        val ownedIds = owned.map { it.goodsNo }.toSet()
        // Remote-only entries that are not hidden go after the owned ones.
        val remoteOnly = remote.filter { it.goodsNo !in ownedIds && it.goodsNo !in hidden }
        return combined + remoteOnly
    }
}
