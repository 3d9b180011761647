package com.braririo.app.data

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.atomic.AtomicLong

/**
 * Хранит сессию пользователя: удалённый token или гостевой SID.
 * Текущий credential передаётся в CatalogApi.
 */
class SessionStore(context: Context) {

    /**
     * Application context, so holding this store never keeps an Activity alive.
     */
    internal val appContext: Context = context.applicationContext

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    val loggedIn: Boolean get() = token.isNotEmpty()

    val token: String get() = prefs.getString(TOKEN, "") ?: ""

    /** Гостевой SID; старый ключ "sid" читается только без удалённой сессии. */
    private fun getGuestToken(): String {
        val sid = prefs.getString(GUEST_SID, "").orEmpty()
        // A legacy "sid" is read only while no remote token exists.
        return sid.ifEmpty {
            if (remote) ""
            else prefs.getString("sid", "").orEmpty()
        }
    }

    val remote: Boolean get() = token.isNotEmpty()

    /** Владелец локальных данных для текущей сессии. */
    val owner: String
        get() {
            val user = prefs.getString(USER_ID, "") ?: ""
            // "—" is the placeholder userId gives, so it counts as no id. A remote session
            // without a real id is then keyed by its token.
            return if (remote && (user.isBlank() || user == "—")) {
                LocalDataPolicy.preferenceName("unidentified", token)
            } else LocalDataPolicy.owner(user, remote)
        }

    /**
     * Read under the lock, so owner, token and generation come from one consistent state.
     */
    fun snapshot(): SessionSnapshot = synchronized(sessionLock) {
        SessionSnapshot(
            owner,
            prefs.getString(USER_ID, "") ?: "",
            prefs.getString(TOKEN, "")?.takeIf { it.isNotEmpty() } ?: getGuestToken(),
            generation.get(),
        )
    }

    fun isCurrent(snapshot: SessionSnapshot): Boolean =
        synchronized(sessionLock) { matches(snapshot) }

    fun isOwnerCurrent(snapshot: SessionSnapshot): Boolean =
        synchronized(sessionLock) {
            // The token is not compared, so a changed guest SID leaves the owner current.
            snapshot.owner == owner && snapshot.generation == generation.get()
        }

    /** Проверяет владельца под тем же lock, который защищает auth-writes. */
    fun applyIfCurrent(snapshot: SessionSnapshot, action: () -> Unit): Boolean =
        synchronized(sessionLock) {
            // The action runs under the same lock, so no login or logout can interleave with it.
            if (!matches(snapshot)) return@synchronized false
            action()
            true
        }

    private fun matches(snapshot: SessionSnapshot): Boolean = LocalDataPolicy.matches(
        snapshot.owner,
        snapshot.token,
        snapshot.generation,
        owner,
        prefs.getString(TOKEN, "")?.takeIf { it.isNotEmpty() } ?: getGuestToken(),
        generation.get(),
    )

    fun getPhone(): String = prefs.getString(PHONE, "") ?: ""

    /** Ник: введённый, иначе последние 4 цифры телефона. */
    val nickname: String get() {
        val n = prefs.getString(NICK, "") ?: ""
        if (n.isNotEmpty()) return n
        val p = getPhone()
        return if (p.length >= 4) p.takeLast(4) else p
    }

    /** Номер пользователя: из сервера, иначе KS+последние 6 телефона, иначе "—". */
    val userId: String get() {
        val u = prefs.getString(USER_ID, "") ?: ""
        if (u.isNotEmpty()) return u
        val p = getPhone()
        // Takes the last six phone digits and pads shorter numbers, e.g. "12345" gives "KS012345".
        return if (p.isEmpty()) "—" else "KS" + p.takeLast(6).padStart(6, '0')
    }

    /** Локальный вход по телефону: сбрасывает данные удалённой сессии. */
    fun login(phone: String) = synchronized(sessionLock) {
        // Incrementing generation makes every earlier snapshot stale.
        generation.incrementAndGet()
        prefs.edit()
            .remove(TOKEN).remove(USER_ID).remove(NICK)
            .putString(PHONE, phone)
            .apply()
        bindApi()
    }

    /**
     * Удалённый вход: сохраняет token, userId и ник; гостевой SID
     * переносится в guest_sid.
     */
    fun loginRemote(token: String, userId: String, nickname: String) = synchronized(sessionLock) {
        // Read before "sid" is removed below, so a legacy SID moves into guest_sid.
        val oldGuest = getGuestToken()
        // Logging in again with the same token and user keeps earlier snapshots valid.
        if (this.token != token || prefs.getString(USER_ID, "") != userId) {
            generation.incrementAndGet()
            SupportApi.clearSession()
        }
        val editor = prefs.edit()
            .putString(TOKEN, token)
            .putString(USER_ID, userId)
            .putString(NICK, nickname)
            .remove(PHONE)
            .remove("sid")
        if (oldGuest.isNotBlank()) editor.putString(GUEST_SID, oldGuest)
        editor.apply()
        CatalogApi.sessionToken = token
    }

    /**
     * Принимает гостевой SID. При активной удалённой сессии guest_sid
     * не меняется.
     */
    fun adoptSid(sid: String) = synchronized(sessionLock) {
        val cleaned = sid.trim()
        if (cleaned.isEmpty()) return@synchronized
        if (token.isEmpty()) {
            prefs.edit().putString(GUEST_SID, cleaned).remove("sid").apply()
        }
        bindApi()
    }

    fun logout() = synchronized(sessionLock) {
        // Read before the edit so the guest SID outlives the removal of "sid".
        val guest = getGuestToken()
        generation.incrementAndGet()
        SupportApi.clearSession()
        val editor = prefs.edit()
            .remove(PHONE).remove(TOKEN).remove(USER_ID).remove(NICK)
            .remove("sid")
        if (guest.isNotBlank()) editor.putString(GUEST_SID, guest)
        editor.apply()
        // apply() updates the in-memory values at once, so this reads the guest SID just kept.
        CatalogApi.sessionToken = getGuestToken()
    }

    /** Сбрасывает сессию, если удалён текущий удалённый пользователь. */
    fun forgetDeletedUser(userId: String): Boolean = synchronized(sessionLock) {
        val editor = prefs.edit()
        val activeUser = prefs.getString(USER_ID, "") ?: ""
        if (activeUser == userId && remote) {
            generation.incrementAndGet()
            SupportApi.clearSession()
            editor.remove(PHONE).remove(TOKEN).remove(USER_ID).remove(NICK)
                .remove("sid")
            // commit() writes synchronously. Both branches return its result, not whether the user
            // matched.
            val cleaned = editor.commit()
            CatalogApi.sessionToken = getGuestToken()
            return@synchronized cleaned
        }
        editor.commit()
    }

    /** Держит API-сессию в согласии с текущим состоянием. */
    fun bindApi() = synchronized(sessionLock) {
        CatalogApi.sessionToken =
            token.ifEmpty { getGuestToken() }
    }

    // Плавающая кнопка скрыта пользователем.
    fun getFloatHidden(): Boolean = prefs.getBoolean(FLOAT_HIDDEN, false)
    fun hideFloat() { prefs.edit().putBoolean(FLOAT_HIDDEN, true).apply() }

    companion object {
        private const val PREFS = "braririo_session"
        private const val NICK  = "nick"
        private const val PHONE = "phone"
        private const val TOKEN   = "token"
        private const val USER_ID = "user_id"
        private const val GUEST_SID = "guest_sid"
        private const val FLOAT_HIDDEN = "float_hidden"
        /**
         * Companion fields are shared by all SessionStore instances.
         */
        private val generation = AtomicLong()
        private val sessionLock = Any()
    }
}
