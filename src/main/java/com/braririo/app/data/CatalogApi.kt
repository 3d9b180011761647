/*
 * Wraps the shop's JSON HTTP API for catalog, search, goods, the home feed, account, favorites,
 * orders, recovery, help and legal content. Each network method builds an OkHttp request and runs
 * it with a blocking execute() on the calling thread. It then hands the body to a matching
 * internal parse function, and turns network and parse exceptions into null or false instead of
 * letting them propagate. Every request passes through the shared client's interceptor, which may
 * reject it when consent is missing and may attach a session cookie from the volatile
 * sessionToken. The parse functions require a top-level ok flag, trim strings, skip items that
 * lack required keys and fill in defaults, some of them taken from MockCatalog.
 */
package com.braririo.app.data

import android.content.Context
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * 目录、商品、账号、收藏与订单等接口的客户端。
 */
object CatalogApi {
    /** 目录 JSON URL。 */
    const val GAMES_URL: String = "https://shop.example/api/v1/games/"

    /**
     * Every endpoint path below is appended to this origin; GAMES_URL and VISITS_URL are full URLs
     * on the same host.
     */
    const val ORIGIN: String = "https://shop.example"

    /**
     * Unlike the api/v1 paths, this page is requested as HTML by canOpenVisitStats, and only its
     * status code is read.
     */
    const val VISITS_URL: String = "https://shop.example/visits/"

    /**
     * Shared client with 8-second connect and read timeouts and a 10-second limit on the whole
     * call. noRedirect and the per-call client in recoveryRequest are built from it with
     * newBuilder, so they inherit this interceptor.
     */
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .addInterceptor(Interceptor { chain ->
            val request = chain.request()
            // A caller opts into the consent check by tagging the request with a Context. Requests
            // built without a tag, such as games() or orders(), skip the check.
            val context = request.tag(Context::class.java)
            if (context != null && !PrivacyConsent.accepted(context)) {
                // This is thrown as an IOException, so it takes OkHttp's normal failure path; each
                // method here catches it and returns its null or false result.
                throw IOException("Consent unavailable")
            }
            // This header replaces any User-Agent value the caller set.
            val builder = request.newBuilder()
                .header("User-Agent", USER_AGENT)
            // The token is read once per request here, so a change to sessionToken applies from
            // the next request on. Surrounding whitespace is removed before the token goes into
            // the cookie.
            val session = sessionToken.trim()
            // The policy decides from the request's current Cookie header, the trimmed token and
            // the target host. When it returns false, an explicit Cookie set by a caller, as in
            // captcha or favorites, passes through unchanged.
            if (SessionRequestPolicy.attachDefaultCookie(
                    request.header("Cookie"),
                    session,
                    request.url.host,
                )
            ) {
                // Overwrites any existing Cookie header; for example, a token " abc " is sent as
                // sessionid=abc.
                builder.header("Cookie", "sessionid=$session")
            }
            chain.proceed(builder.build())
        })
        .build()

    /**
     * Built lazily on first use from http. It keeps the same timeouts and interceptor but returns
     * 3xx responses as they are, so callers see the redirect status instead of the page it points
     * to; canOpenVisitStats, for example, then yields false.
     */
    private val noRedirect: OkHttpClient by lazy {
        http.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    /**
     * The three account deletion calls only forward their arguments to AccountDeletionApi.
     */
    fun accountDeletionPreview(context: Context, session: SessionSnapshot) =
        AccountDeletionApi.preview(context, session)

    fun deleteAccount(
        context: Context,
        session: SessionSnapshot,
        proof: DeletionProof,
        csrf: DeletionCsrf,
        password: String,
        acknowledged: Boolean,
    ) = AccountDeletionApi.submit(context, session, proof, csrf, password, acknowledged)

    fun accountDeletionStatus(context: Context, proof: DeletionProof) =
        AccountDeletionApi.status(context, proof)

    /**
     * Returns null for a non-2xx status, for a body without ok=true or without a games array, and
     * for any exception, including the one parseCatalog throws on malformed JSON.
     */
    fun games(): CatalogPayload? {
        return try {
            val req = Request.Builder()
                .url(GAMES_URL)
                .header("Accept", "application/json")
                .get()
                .build()
            // use closes the response on every path, including the early return inside the lambda,
            // which returns from games() itself.
            http.newCall(req).execute().use { rsp ->
                if (!rsp.isSuccessful) return null
                // A missing body becomes an empty string, which JSONObject rejects with an
                // exception that is caught below.
                parseCatalog(rsp.body?.string().orEmpty())
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 仅当顶层 ok==true 时才解析 games；否则返回 null，避免 {"ok":false} 误判为「拉取成功」。
     */
    internal fun parseCatalog(raw: String): CatalogPayload? {
        // Throws JSONException on text that is not a JSON object; the network wrapper turns that
        // into null.
        val root = JSONObject(raw)
        if (!root.optBoolean("ok")) return null
        // Only an absent games array fails the payload, and a present array whose items are all
        // invalid yields an empty list. featured is optional: {"ok":true,"games":[]} gives two
        // empty lists.
        val games = parseGameArray(root.optJSONArray("games")) ?: return null
        val featured = parseGameArray(root.optJSONArray("featured")) ?: emptyList()
        return CatalogPayload(games, featured)
    }

    fun search(query: String): SearchPayload? {
        // A blank query returns an empty payload without a network call, which callers can tell
        // apart from null, meaning the request or the parse failed.
        val q = query.trim()
        if (q.isEmpty()) return SearchPayload(emptyList(), emptyList())
        return try {
            // addQueryParameter percent-encodes the query, so spaces and non-ASCII text are sent
            // intact.
            val u = "$ORIGIN/api/v1/search/".toHttpUrl().newBuilder()
                .addQueryParameter("q", q)
                .build()
            val req = Request.Builder().url(u).header("Accept", "application/json").get().build()
            http.newCall(req).execute().use { rsp ->
                if (!rsp.isSuccessful) return null
                parseSearch(rsp.body?.string().orEmpty())
            }
        } catch (_: Exception) {
            null
        }
    }

    /** 仅 ok==true 时解析；商品并入 hits，展示用 icon 按游戏名从结果或 MockCatalog 补全。 */
    internal fun parseSearch(raw: String): SearchPayload? {
        // Unlike parseCatalog, both arrays are optional here; a body with ok=true and neither key
        // gives an empty payload.
        val root = JSONObject(raw)
        if (!root.optBoolean("ok")) return null
        val games = parseGameArray(root.optJSONArray("games")) ?: emptyList()
        val goods = mutableListOf<Goods>()
        root.optJSONArray("goods")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val g = parseGoodsItem(o) ?: continue
                goods.add(g)
            }
        }
        // Game hits come first, followed by goods hits in response order; the list's capacity is
        // sized for both.
        val hits = ArrayList<SearchHit>(games.size + goods.size)
        for (g in games) {
            hits.add(
                SearchHit(
                    title = g.name,
                    iconHex = g.iconHex,
                    letter = g.letter,
                    iconRes = g.iconRes,
                    iconUrl = g.iconUrl,
                    gameId = g.id,
                )
            )
        }
        for (g in goods) {
            // The match is on exact game name. Example: a goods item with gameName "X" and an
            // empty coverUrl, where game "X" is in these results, takes that game's iconHex,
            // letter and iconUrl. With no match it keeps its own coverHex, letter "#" and iconRes
            // 0.
            val icon = games.firstOrNull { it.name == g.gameName }
                ?: MockCatalog.games.firstOrNull { it.name == g.gameName }
            hits.add(
                SearchHit(
                    title = g.title,
                    iconHex = icon?.iconHex ?: g.coverHex,
                    letter = icon?.letter ?: "#",
                    iconRes = icon?.iconRes ?: 0,
                    iconUrl = g.coverUrl.ifEmpty { icon?.iconUrl.orEmpty() },
                    goodsNo = g.goodsNo,
                    catalogue = "商品",
                )
            )
        }
        // The parsed Goods list is returned alongside the hits, in the same order as the goods
        // hits.
        return SearchPayload(hits, goods)
    }

    /**
     * Returns null only when the array itself is absent, and skips any item without a non-blank id
     * and name. Presentation fields come from the MockCatalog game matched by id or by name, with
     * a fixed default hex and iconRes 0 when none matches. A JSON iconUrl wins over the mock's,
     * and a missing pk becomes 0.
     */
    private fun parseGameArray(arr: JSONArray?): List<GameItem>? {
        if (arr == null) return null
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = o.optString("id").trim()
            val name = o.optString("name").trim()
            if (id.isEmpty() || name.isEmpty()) return@mapNotNull null
            val letter = o.optString("letter").trim().ifEmpty { "#" }
            val mock = MockCatalog.games.firstOrNull { it.id == id || it.name == name }
            val iconHex = mock?.iconHex ?: "#3D7CFF"
            val iconRes = mock?.iconRes ?: 0
            val iconUrl = o.optString("iconUrl").trim().ifEmpty { mock?.iconUrl.orEmpty() }
            val pk = o.optInt("pk")
            GameItem(id, name, letter, iconHex, iconRes, iconUrl, pk)
        }
    }

    /** 游戏下商品列表。 */
    fun goods(slug: String): GoodsListPayload? {
        // A blank slug gives null without a request; otherwise the trimmed slug is placed into the
        // path.
        val game = slug.trim()
        if (game.isEmpty()) return null
        return try {
            val req = Request.Builder()
                .url("$ORIGIN/api/v1/games/$game/goods/")
                .header("Accept", "application/json")
                .get()
                .build()
            http.newCall(req).execute().use { rsp ->
                if (!rsp.isSuccessful) return null
                parseGoodsList(rsp.body?.string().orEmpty())
            }
        } catch (_: Exception) {
            null
        }
    }

    /** 单件商品详情。 */
    fun goodsDetail(no: String): Goods? {
        // Follows the same pattern for a single goods item: a blank number, a non-2xx status or an
        // unreadable body all give null.
        val goodsNo = no.trim()
        if (goodsNo.isEmpty()) return null
        return try {
            val req = Request.Builder()
                .url("$ORIGIN/api/v1/goods/$goodsNo/")
                .header("Accept", "application/json")
                .get()
                .build()
            http.newCall(req).execute().use { rsp ->
                if (!rsp.isSuccessful) return null
                parseGoodsOne(rsp.body?.string().orEmpty())
            }
        } catch (_: Exception) {
            null
        }
    }

    /** 仅 ok==true 时解析；没有 `regions` 键时 regions 为 null。 */
    internal fun parseGoodsList(raw: String): GoodsListPayload? {
        // Throws on non-JSON input, which the network callers catch.
        val root = JSONObject(raw)
        if (!root.optBoolean("ok")) return null
        // Unlike the games list, a missing goods array fails the whole payload, while an invalid
        // item is only skipped.
        val arr = root.optJSONArray("goods") ?: return null
        val items = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            parseGoodsItem(o)
        }
        // When the key is present but not an array, or holds only blank entries, regions is an
        // empty list rather than null. Example: "regions":["", " A "] gives ["A"].
        val regions = if (root.has("regions")) {
            val list = ArrayList<String>()
            root.optJSONArray("regions")?.let { ra ->
                for (i in 0 until ra.length()) {
                    val s = ra.optString(i).trim()
                    if (s.isNotEmpty()) list.add(s)
                }
            }
            list
        } else {
            null
        }
        return GoodsListPayload(items, regions)
    }

    /**
     * Parses the object under the goods key; a missing object, or one without goodsNo or title,
     * gives null.
     */
    internal fun parseGoodsOne(raw: String): Goods? {
        val root = JSONObject(raw)
        if (!root.optBoolean("ok")) return null
        val g = root.optJSONObject("goods") ?: return null
        return parseGoodsItem(g)
    }

    /**
     * Search, goods lists, details, favorites and orders all parse through this, so a change to a
     * default here affects every one of them. goodsNo and title are required, and every other
     * field has a fallback.
     */
    private fun parseGoodsItem(o: JSONObject): Goods? {
        val goodsNo = o.optString("goodsNo").trim()
        val title = o.optString("title").trim()
        if (goodsNo.isEmpty() || title.isEmpty()) return null
        val tags = ArrayList<String>()
        val tagSeen = HashSet<String>()
        // Tags are normalized, then deduplicated in first-seen order, so several wordings that
        // normalizeChip maps to Goods.CHIP_KEEP_TICK collapse into one chip.
        o.optJSONArray("trustTags")?.let { ta ->
            for (i in 0 until ta.length()) {
                val t = normalizeChip(ta.optString(i).trim())
                if (t.isNotEmpty() && tagSeen.add(t)) tags.add(t)
            }
        }
        val gallery = ArrayList<String>()
        o.optJSONArray("gallery")?.let { ga ->
            for (i in 0 until ga.length()) {
                val u = ga.optString(i).trim()
                if (u.isNotEmpty()) gallery.add(u)
            }
        }
        // A blank coverUrl falls back to the first gallery entry. With no gallery it stays empty,
        // and parseSearch then fills it from the game icon.
        val coverUrl = o.optString("coverUrl").trim().ifEmpty { gallery.firstOrNull().orEmpty() }
        return Goods(
            goodsNo = goodsNo,
            title = title,
            gameName = o.optString("gameName").trim(),
            region = o.optString("region").trim(),
            server = o.optString("server").trim().ifEmpty { "官服" },
            haoJia = o.optString("haoJia").trim().ifEmpty { "0" },
            heat = o.optInt("heat"),
            trustTags = tags,
            publishedHint = o.optString("publishedHint").trim().ifEmpty { "刚刚发布" },
            publishedHours = o.optInt("publishedHours"),
            coverHex = o.optString("coverHex").trim().ifEmpty { "#FAFAFA" },
            coverUrl = coverUrl,
            summary = dropTickPhrases(o.optString("summary").trim()),
            gallery = gallery,
            specs = parseSpecs(o.optJSONArray("specs")),
            kind = o.optString("kind").trim().ifEmpty { Goods.KIND_STARTER },
            keepTick = parseKeepTick(o.optJSONObject("keepTick")),
            packages = parsePackages(o.optJSONArray("packages")),
        )
    }

    /**
     * Home feed fetch, with the same null-on-failure pattern as games().
     */
    fun home(): HomeFeed? {
        return try {
            val req = Request.Builder()
                .url("$ORIGIN/api/v1/home/")
                .header("Accept", "application/json")
                .get()
                .build()
            http.newCall(req).execute().use { rsp ->
                if (!rsp.isSuccessful) return null
                parseHome(rsp.body?.string().orEmpty())
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Only ok is required and every section tolerates absence, so {"ok":true} gives empty banners
     * and entries, no coupon, a default ExclusiveZone and no hot games.
     */
    internal fun parseHome(raw: String): HomeFeed? {
        val root = JSONObject(raw)
        if (!root.optBoolean("ok")) return null
        val banners = ArrayList<Banner>()
        root.optJSONArray("banners")?.let { ba ->
            for (i in 0 until ba.length()) {
                val o = ba.optJSONObject(i) ?: continue
                // A banner without an image is skipped; its href and alt may be empty.
                val image = o.optString("image").trim()
                if (image.isEmpty()) continue
                banners.add(Banner(image, o.optString("href").trim(), o.optString("alt").trim()))
            }
        }
        val entries = ArrayList<KingKongEntry>()
        root.optJSONArray("entries")?.let { ea ->
            for (i in 0 until ea.length()) {
                val o = ea.optJSONObject(i) ?: continue
                // An entry without a label is skipped; its href and iconUrl may be empty.
                val label = o.optString("label").trim()
                if (label.isEmpty()) continue
                entries.add(KingKongEntry(label, o.optString("href").trim(), o.optString("iconUrl").trim()))
            }
        }
        // The coupon is null when the object is missing or its title is blank.
        val coupon = root.optJSONObject("coupon")?.let { c ->
            val title = c.optString("title").trim()
            if (title.isEmpty()) {
                null
            } else {
                HomeCoupon(
                    title,
                    c.optString("tip").trim(),
                    c.optString("amount").trim(),
                    c.optString("href").trim(),
                )
            }
        }
        // A missing exclusive object gives ExclusiveZone() with its defaults. A present object
        // without a usable lead passes null as the lead.
        val exclusive = root.optJSONObject("exclusive")?.let { ex ->
            ExclusiveZone(parseExclusive(ex.optJSONObject("lead")), parseExclusiveList(ex.optJSONArray("services")))
        } ?: ExclusiveZone()
        // The featured array feeds hotGames, and a missing array gives an empty list.
        val featured = parseGameArray(root.optJSONArray("featured")) ?: emptyList()
        return HomeFeed(banners, entries, coupon, exclusive, hotGames = featured)
    }

    /**
     * Invalid services are dropped instead of failing the whole list.
     */
    private fun parseExclusiveList(arr: JSONArray?): List<ExclusiveEntry> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i -> parseExclusive(arr.optJSONObject(i)) }
    }

    /** 标题缺省取 label；标题与图片都为空时丢弃。 */
    private fun parseExclusive(o: JSONObject?): ExclusiveEntry? {
        if (o == null) return null
        // Example: {"label":"A"} yields title "A", and {"image":"u"} is kept with an empty title.
        val title = o.optString("title").trim().ifEmpty { o.optString("label").trim() }
        if (title.isEmpty() && o.optString("image").trim().isEmpty()) return null
        return ExclusiveEntry(
            title,
            o.optString("href").trim(),
            o.optString("tip").trim(),
            o.optString("image").trim(),
            o.optString("tag").trim(),
        )
    }

    /**
     * The session defaults to sessionToken as read at call time. Like login and register, this
     * sends the cookie from SessionRequestPolicy.cookie explicitly, uses the no-redirect client,
     * and tags the application context, so the consent check runs only when a context is given.
     */
    fun captcha(session: String = sessionToken, context: Context? = null): CaptchaPayload? {
        return try {
            val req = Request.Builder()
                .url("$ORIGIN/api/v1/captcha/")
                .header("Cookie", SessionRequestPolicy.cookie(session))
                .tag(Context::class.java, context?.applicationContext)
                .header("Accept", "application/json")
                .get()
                .build()
            noRedirect.newCall(req).execute().use { rsp ->
                if (!rsp.isSuccessful) return null
                parseCaptcha(rsp.body?.string().orEmpty())
            }
        } catch (_: Exception) {
            null
        }
    }

    internal fun parseCaptcha(raw: String): CaptchaPayload? {
        val root = JSONObject(raw)
        if (!root.optBoolean("ok")) return null
        val token = root.optString("token").trim()
        val image = root.optString("image").trim()
        // Only an inline PNG data URI is accepted, and any other image value gives null. The token
        // is not checked and may be empty.
        if (!image.startsWith("data:image/png;base64,")) return null
        return CaptchaPayload(token = token, image = image)
    }

    /**
     * Non-2xx responses are not rejected here: the body and the success flag both go to
     * parseLogin, so a 4xx JSON error comes back as a failed LoginResult carrying the server's
     * message.
     */
    fun login(username: String, password: String, captcha: String, session: String = sessionToken, context: Context? = null): LoginResult? {
        return try {
            val body = JSONObject().put("username", username).put("password", password)
                .put("captcha", captcha)
                .toString()
                .toRequestBody(JSON)
            val req = Request.Builder()
                .url("$ORIGIN/api/v1/login/")
                .header("Cookie", SessionRequestPolicy.cookie(session))
                .tag(Context::class.java, context?.applicationContext)
                .header("Accept", "application/json")
                .post(body)
                .build()
            noRedirect.newCall(req).execute().use { rsp ->
                parseLogin(rsp.body?.string().orEmpty(), rsp.isSuccessful)
            }
        } catch (_: Exception) { null }
    }

    /**
     * Same flow as login, with a second password field. A non-JSON error response yields the
     * register failure text instead of the login one.
     */
    fun register(
        username: String,
        password: String,
        password2: String,
        captcha: String,
        session: String = sessionToken,
        context: Context? = null,
    ): LoginResult? {
        return try {
            val body = JSONObject()
                .put("username", username)
                .put("password", password)
                .put("password2", password2)
                .put("captcha", captcha)
                .toString()
                .toRequestBody(JSON)
            val req = Request.Builder()
                .url("$ORIGIN/api/v1/register/")
                .header("Cookie", SessionRequestPolicy.cookie(session))
                .tag(Context::class.java, context?.applicationContext)
                .header("Accept", "application/json")
                .post(body)
                .build()
            noRedirect.newCall(req).execute().use { rsp ->
                parseLogin(rsp.body?.string().orEmpty(), rsp.isSuccessful, "注册失败")
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Relies on the interceptor for the session cookie. There is no explicit Cookie and no Context
     * tag, so no consent check runs, and the shared client follows redirects.
     */
    fun passwordChange(
        oldPassword: String,
        newPassword: String,
        newPassword2: String,
        captcha: String,
    ): LoginResult? {
        return try {
            val body = JSONObject()
                .put("old_password", oldPassword)
                .put("new_password1", newPassword)
                .put("new_password2", newPassword2)
                .put("captcha", captcha)
                .toString()
                .toRequestBody(JSON)
            val req = Request.Builder()
                .url("$ORIGIN/api/v1/password/")
                .header("Accept", "application/json")
                .post(body)
                .build()
            http.newCall(req).execute().use { rsp ->
                parseLogin(rsp.body?.string().orEmpty(), rsp.isSuccessful, "修改失败")
            }
        } catch (_: Exception) {
            null
        }
    }

    /** 校验当前 Cookie 对应的登录状态。 */
    fun me(): LoginResult? {
        // Passes the status as well as the body, so that a 401 maps to a logged-out result.
        return try {
            val req = Request.Builder()
                .url("$ORIGIN/api/v1/me/")
                .header("Accept", "application/json")
                .get()
                .build()
            http.newCall(req).execute().use { rsp ->
                parseMe(rsp.body?.string().orEmpty(), rsp.code)
            }
        } catch (_: Exception) {
            null
        }
    }

    internal fun parseMe(raw: String, code: Int): LoginResult? {
        // A 401 always counts as logged out, even when its body is not JSON, and carries the
        // server's error text or the default message.
        if (code == 401) {
            val error = runCatching { JSONObject(raw).optString("error").trim() }.getOrDefault("")
            return LoginResult(false, error.ifEmpty { "未登录" })
        }
        // Any other non-JSON body gives null, meaning the state is unknown, which is distinct from
        // a logged-out result.
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        if (!root.optBoolean("ok")) {
            val error = root.optString("error").trim()
            return LoginResult(false, error.ifEmpty { "未登录" })
        }
        val user = root.optJSONObject("user")
        // A body with ok=true but no user object still counts as logged in, with an empty id,
        // username and nickname.
        return LoginResult(
            ok = true,
            userId = user?.optString("id").orEmpty().trim(),
            username = user?.optString("username").orEmpty().trim(),
            nickname = user?.optString("nickname").orEmpty().trim(),
            capabilities = SupportCapabilities.parse(user?.optJSONObject("capabilities")),
        )
    }

    /** 访问打点；失败静默忽略。 */
    fun pingVisit(path: String, vid: String) {
        // The response is closed without being read, and any exception is swallowed, so the call
        // returns normally even when offline; it still blocks the calling thread until the request
        // ends.
        try {
            val body = JSONObject()
                .put("path", path)
                .put("source", "app")
                .put("vid", vid)
                .toString()
                .toRequestBody(JSON)
            val req = Request.Builder()
                .url("$ORIGIN/api/v1/visits/")
                .header("Accept", "application/json")
                .post(body)
                .build()
            http.newCall(req).execute().close()
        } catch (_: Exception) {
        }
    }

    /**
     * Without a body, recoveryRequest issues a GET to read the current state; bind selects the
     * recovery-email endpoint over the password reset one.
     */
    fun recoveryStatus(bind: Boolean): RecoveryPayload? =
        recoveryRequest(if (bind) "/api/v1/recovery-email/" else "/api/v1/password/reset/")

    fun requestRecovery(
        email: String, password: String, captcha: String, bind: Boolean,
    ): RecoveryPayload? {
        // The password is sent only when binding an email; a reset request carries only the email
        // and the captcha.
        val body = JSONObject().put("email", email).put("captcha", captcha)
        if (bind) body.put("password", password)
        return recoveryRequest(
            if (bind) "/api/v1/recovery-email/" else "/api/v1/password/reset/", body,
        )
    }

    /**
     * A body turns the request into a POST; otherwise the builder's default GET is used.
     */
    private fun recoveryRequest(path: String, body: JSONObject? = null): RecoveryPayload? =
        try {
            val reqBuilder = Request.Builder()
                .url("$ORIGIN$path")
                .header("Accept", "application/json")
            body?.let { reqBuilder.post(it.toString().toRequestBody(JSON)) }
            // A fresh client is built on each call from http with longer read and call timeouts,
            // so it keeps the interceptor and its cookie and consent handling.
            http.newBuilder()
                .readTimeout(40, TimeUnit.SECONDS) // 放宽默认超时
                .callTimeout(45, TimeUnit.SECONDS).build()
                .newCall(reqBuilder.build()).execute().use { rsp ->
                    val root = JSONObject(rsp.body?.string().orEmpty())
                    // The status is not checked, so any JSON body, including an error response,
                    // becomes a payload whose ok and error fields carry the outcome. Only a
                    // non-JSON body or a network failure gives null, and missing keys read as
                    // empty strings or false.
                    RecoveryPayload(
                        root.optBoolean("ok"), root.optString("error"), root.optString("message"),
                        root.optString("email"), root.optString("pendingEmail"),
                        root.optBoolean("verified"), root.optBoolean("mailReady"),
                    )
                }
        } catch (_: Exception) { null }

    /**
     * True only for exactly 200. A redirect, which is not followed here, any other status or an
     * exception gives false.
     */
    fun canOpenVisitStats(): Boolean =
        try {
            val req = Request.Builder()
                .url(VISITS_URL)
                .header("Accept", "text/html")
                .get()
                .build()
            noRedirect.newCall(req).execute().use { rsp -> rsp.code == 200 }
        } catch (_: Exception) {
            false
        }

    /**
     * A blank session sets an empty Cookie header instead of leaving it out. What happens to it
     * next depends on SessionRequestPolicy.attachDefaultCookie in the interceptor.
     */
    fun favorites(session: String = sessionToken, context: Context? = null): FavPayload? {
        return try {
            val req = Request.Builder()
                .url("$ORIGIN/api/v1/favorites/")
                .tag(Context::class.java, context?.applicationContext)
                .header("Cookie", if (session.isBlank()) "" else "sessionid=$session")
                .header("Accept", "application/json")
                .get()
                .build()
            noRedirect.newCall(req).execute().use { rsp ->
                if (!rsp.isSuccessful) return null
                parseFav(rsp.body?.string().orEmpty())
            }
        } catch (_: Exception) { null }
    }

    /**
     * Entries need a non-blank goodsNo. The nested goods object is optional and parsed on its own,
     * so favorites and goods can differ in length and index. A missing favorites array gives empty
     * lists.
     */
    internal fun parseFav(raw: String): FavPayload? {
        val root = JSONObject(raw)
        if (!root.optBoolean("ok")) return null
        val favorites = mutableListOf<FavEntry>()
        val goods = mutableListOf<Goods>()
        val arr = root.optJSONArray("favorites") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val no = o.optString("goodsNo").trim()
            if (no.isEmpty()) continue
            // A missing favAtMillis reads as 0, and a missing stale flag as false.
            favorites.add(FavEntry(no, o.optLong("favAtMillis"), o.optBoolean("stale")))
            o.optJSONObject("goods")?.let { parseGoodsItem(it)?.let(goods::add) }
        }
        return FavPayload(root.optString("token").trim(), favorites, goods)
    }

    fun favoritesToggle(goodsNo: String, session: String = sessionToken, context: Context? = null): FavToggle? {
        return try {
            val body = JSONObject().put("goodsNo", goodsNo).toString().toRequestBody(JSON)
            val req = Request.Builder()
                .url("$ORIGIN/api/v1/favorites/toggle/")
                .tag(Context::class.java, context?.applicationContext)
                .header("Cookie", if (session.isBlank()) "" else "sessionid=$session")
                .header("Accept", "application/json")
                .post(body)
                .build()
            // The status and body go to parseFavToggle without requiring a 2xx status.
            noRedirect.newCall(req).execute().use { rsp ->
                parseFavToggle(rsp.body?.string().orEmpty(), rsp.code)
            }
        } catch (_: Exception) { null }
    }

    internal fun parseFavToggle(raw: String, code: Int): FavToggle? {
        // A non-JSON body gives null after a 2xx status, but a failed toggle with the default
        // message after any other status, such as a 302 carrying an HTML page.
        val root = runCatching { JSONObject(raw) }.getOrElse {
            return if (code in 200..299) null else FavToggle(false, error = "收藏失败")
        }
        if (!root.optBoolean("ok")) {
            return FavToggle(false, error = root.optString("error").trim().ifEmpty { "收藏失败" })
        }
        // On success, on is the new state, and goodsNo and token may be empty when the server
        // omits them.
        return FavToggle(true, root.optBoolean("on"), root.optString("goodsNo").trim(), root.optString("token").trim())
    }

    fun favoritesRemove(goodsNos: Collection<String>, session: String = sessionToken, context: Context? = null): Boolean {
        // Only entries that parse as a Long are sent, in canonical form: "007" becomes "7", while
        // "abc" and " 12" are dropped because the parse does not trim.
        val numeric = goodsNos.mapNotNull { goods -> goods.toLongOrNull()?.toString() }
        // With nothing numeric to remove, the call reports success without a request.
        if (numeric.isEmpty()) return true
        return try {
            val nos = JSONArray(); numeric.forEach(nos::put)
            val body = JSONObject().put("goodsNos", nos).toString().toRequestBody(JSON)
            val req = Request.Builder()
                .url("$ORIGIN/api/v1/favorites/remove/")
                .tag(Context::class.java, context?.applicationContext)
                .header("Cookie", if (session.isBlank()) "" else "sessionid=$session")
                .header("Accept", "application/json")
                .post(body)
                .build()
            // Success needs both a 2xx status and ok=true in a JSON body; a non-JSON body throws,
            // which gives false.
            noRedirect.newCall(req).execute().use { rsp ->
                rsp.isSuccessful && JSONObject(rsp.body?.string().orEmpty()).optBoolean("ok")
            }
        } catch (_: Exception) { false }
    }

    /**
     * The orders list relies on the interceptor for the cookie and returns null on any failure.
     */
    fun orders(): OrderPayload? {
        return try {
            val req = Request.Builder()
                .url("$ORIGIN/api/v1/orders/")
                .header("Accept", "application/json")
                .get()
                .build()
            http.newCall(req).execute().use { rsp ->
                if (!rsp.isSuccessful) return null
                parseOrders(rsp.body?.string().orEmpty())
            }
        } catch (_: Exception) {
            null
        }
    }

    /** POST /api/v1/orders/（需 [sessionToken]）。 */
    fun placeOrder(goodsNo: String, packageId: Int = 0): PlaceOrderResult? {
        val no = goodsNo.trim()
        // A blank goods number fails locally, with a prompt to pick goods, and makes no network
        // call.
        if (no.isEmpty()) return PlaceOrderResult(false, "请选择商品")
        return try {
            val obj = JSONObject().put("goodsNo", no)
            // packageId is included only when positive, so the default of 0 orders the goods
            // without a package.
            if (packageId > 0) obj.put("packageId", packageId)
            val body = obj.toString().toRequestBody(JSON)
            val req = Request.Builder()
                .url("$ORIGIN/api/v1/orders/")
                .header("Accept", "application/json")
                .post(body)
                .build()
            // The status code goes to parsePlaceOrder so that a 401 can be told apart from other
            // failures.
            http.newCall(req).execute().use { rsp ->
                parsePlaceOrder(rsp.body?.string().orEmpty(), rsp.code)
            }
        } catch (_: Exception) {
            null
        }
    }

    internal fun parsePlaceOrder(raw: String, code: Int): PlaceOrderResult? {
        // Checks run in order: a non-JSON body fails whatever the status, then a 401 sets
        // needLogin, then ok=false uses the server's error, and last the body is parsed again as
        // an order detail. Example: a 200 with {"ok":true} and no order object returns a failure
        // with the default message.
        val root = runCatching { JSONObject(raw) }.getOrElse {
            return PlaceOrderResult(false, "下单失败")
        }
        val err = root.optString("error").trim()
        if (code == 401) {
            return PlaceOrderResult(false, err.ifEmpty { "请先登录" }, needLogin = true)
        }
        if (!root.optBoolean("ok")) {
            return PlaceOrderResult(
                false,
                err.ifEmpty { "下单失败" },
            )
        }
        val bo = parseOrderDetail(raw) ?: return PlaceOrderResult(
            false,
            "下单失败",
        )
        return PlaceOrderResult(true, payload = bo)
    }

    /**
     * A blank order number gives null without a request.
     */
    fun order(orderNo: String): OrderPayload? {
        val no = orderNo.trim()
        if (no.isEmpty()) return null
        return try {
            val req = Request.Builder()
                .url("$ORIGIN/api/v1/orders/$no/")
                .header("Accept", "application/json")
                .get()
                .build()
            http.newCall(req).execute().use { rsp ->
                if (!rsp.isSuccessful) return null
                parseOrderDetail(rsp.body?.string().orEmpty())
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Looks up an order by number; the contact value is sent as parameter c only when it is
     * non-blank.
     */
    fun orderQuery(orderNo: String, contact: String = ""): OrderPayload? {
        val no = orderNo.trim()
        if (no.isEmpty()) return null
        return try {
            val u = "$ORIGIN/api/v1/orders/query/".toHttpUrl().newBuilder()
                .addQueryParameter("order_no", no)
            val c = contact.trim()
            if (c.isNotEmpty()) u.addQueryParameter("c", c)
            val req = Request.Builder()
                .url(u.build())
                .header("Accept", "application/json")
                .get()
                .build()
            http.newCall(req).execute().use { rsp ->
                if (!rsp.isSuccessful) return null
                parseOrderDetail(rsp.body?.string().orEmpty())
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A missing orders array gives an empty order list while keeping the token.
     */
    internal fun parseOrders(raw: String): OrderPayload? {
        val root = JSONObject(raw)
        if (!root.optBoolean("ok")) return null
        val token = root.optString("token").trim()
        val arr = root.optJSONArray("orders") ?: JSONArray()
        return collectOrders(token, arr)
    }

    /**
     * The single order object is wrapped in a one-item array, so it goes through the same
     * filtering and defaults as the list.
     */
    internal fun parseOrderDetail(raw: String): OrderPayload? {
        val root = JSONObject(raw)
        if (!root.optBoolean("ok")) return null
        val o = root.optJSONObject("order") ?: return null
        val token = root.optString("token").trim()
        val arr = JSONArray().put(o)
        return collectOrders(token, arr)
    }

    /**
     * Orders need a non-blank orderNo and goodsNo. The nested goods object is optional, so the two
     * lists can differ in length and index. A missing status defaults to OrderStore.STATUS_DONE,
     * and a missing createdAtMillis to 0.
     */
    private fun collectOrders(token: String, arr: JSONArray): OrderPayload {
        val orders = mutableListOf<BuyerOrder>()
        val goods = mutableListOf<Goods>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val orderNo = o.optString("orderNo").trim()
            val goodsNo = o.optString("goodsNo").trim()
            if (orderNo.isEmpty() || goodsNo.isEmpty()) continue
            orders.add(
                BuyerOrder(
                    orderNo = orderNo,
                    goodsNo = goodsNo,
                    status = o.optString("status").trim().ifEmpty { OrderStore.STATUS_DONE },
                    createdAt = o.optLong("createdAtMillis"),
                ),
            )
            o.optJSONObject("goods")?.let { go ->
                parseGoodsItem(go)?.let { goods.add(it) }
            }
        }
        return OrderPayload(token, orders, goods)
    }

    /**
     * A blank token returns without a request. Otherwise the token goes into an explicit Cookie
     * header, and any failure is ignored.
     */
    fun logoutRemote(token: String = sessionToken) {
        if (token.isBlank()) return
        try {
            val req = Request.Builder()
                .url("$ORIGIN/api/v1/logout/")
                .header("Accept", "application/json")
                .header("Cookie", "sessionid=$token")
                .post("{}".toRequestBody(JSON))
                .build()
            http.newCall(req).execute().close()
        } catch (_: Exception) {
            // 失败时忽略
        }
    }

    /**
     * ok=true：登录成功，token 可为空，user 字段用于资料。
     * 非 ok：取 error 字段，缺省用 [fail]。
     */
    internal fun parseLogin(raw: String, successful: Boolean, fail: String = "登录失败"): LoginResult? {
        // A non-JSON body becomes a failure with the fallback message after a non-2xx status, but
        // null after a 2xx one, where an unreadable body leaves the outcome unknown.
        val root = try {
            JSONObject(raw)
        } catch (_: Exception) {
            return if (!successful) {
                LoginResult(false, fail)
            } else {
                null
            }
        }
        if (!root.optBoolean("ok")) {
            val err = root.optString("error").trim()
            return LoginResult(
                false,
                error = err.ifEmpty { fail },
            )
        }
        // The profile comes from the user object. Without it the fields are empty strings and
        // SupportCapabilities.parse receives null.
        val user = root.optJSONObject("user")
        return LoginResult(
            ok = true,
            token = root.optString("token").trim(),
            userId = user?.optString("id").orEmpty().trim(),
            username = user?.optString("username").orEmpty().trim(),
            nickname = user?.optString("nickname").orEmpty().trim(),
            capabilities = SupportCapabilities.parse(user?.optJSONObject("capabilities")),
        )
    }

    fun contact(): ContactPayload? {
        return try {
            val req = Request.Builder()
                .url("$ORIGIN/api/v1/contact/")
                .header("Accept", "application/json")
                .get()
                .build()
            http.newCall(req).execute().use { rsp ->
                if (!rsp.isSuccessful) return null
                parseContact(rsp.body?.string().orEmpty())
            }
        } catch (_: Exception) {
            null
        }
    }

    internal fun parseContact(raw: String): ContactPayload? {
        // Only ok is required; each contact field is an empty string when missing.
        val root = JSONObject(raw)
        if (!root.optBoolean("ok")) return null
        return ContactPayload(
            qq = root.optString("qq").trim(),
            wechat = root.optString("wechat").trim(),
            email = root.optString("email").trim(),
            discord = root.optString("discord").trim(),
            telegramUrl = root.optString("telegramUrl").trim(),
            hours = root.optString("hours").trim(),
            notice = root.optString("notice").trim(),
        )
    }

    fun help(): HelpPayload? {
        return try {
            val req = Request.Builder()
                .url("$ORIGIN/api/v1/help/")
                .header("Accept", "application/json")
                .get()
                .build()
            http.newCall(req).execute().use { rsp ->
                if (!rsp.isSuccessful) return null
                parseHelp(rsp.body?.string().orEmpty())
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * All or nothing: a missing tags or faqs array, or either list empty after filtering, gives
     * null.
     */
    internal fun parseHelp(raw: String): HelpPayload? {
        val root = JSONObject(raw)
        if (!root.optBoolean("ok")) return null
        val tags = parseHelpTags(root.optJSONArray("tags")) ?: return null
        val faqs = parseHelpFaqs(root.optJSONArray("faqs")) ?: return null
        if (tags.isEmpty() || faqs.isEmpty()) return null
        return HelpPayload(tags, faqs)
    }

    /**
     * A tag needs a non-blank id and title.
     */
    private fun parseHelpTags(arr: JSONArray?): List<HelpTag>? {
        if (arr == null) return null
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = o.optString("id").trim()
            val title = o.optString("title").trim()
            if (id.isEmpty() || title.isEmpty()) return@mapNotNull null
            HelpTag(id, title)
        }
    }

    /**
     * A FAQ needs all four of id, tagId, title and body; tagId is not checked against the parsed
     * tags.
     */
    private fun parseHelpFaqs(arr: JSONArray?): List<HelpFaq>? {
        if (arr == null) return null
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = o.optString("id").trim()
            val tagId = o.optString("tagId").trim()
            val title = o.optString("title").trim()
            val body = o.optString("body").trim()
            if (id.isEmpty() || tagId.isEmpty() || title.isEmpty() || body.isEmpty()) {
                return@mapNotNull null
            }
            HelpFaq(id, tagId, title, body)
        }
    }

    fun legal(): LegalPayload? {
        return try {
            val req = Request.Builder()
                .url("$ORIGIN/api/v1/legal/")
                .header("Accept", "application/json")
                .get()
                .build()
            http.newCall(req).execute().use { rsp ->
                if (!rsp.isSuccessful) return null
                parseLegal(rsp.body?.string().orEmpty())
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Null when the docs array is missing or when no document has a non-blank id, title and body.
     */
    internal fun parseLegal(raw: String): LegalPayload? {
        val root = JSONObject(raw)
        if (!root.optBoolean("ok")) return null
        val arr = root.optJSONArray("docs") ?: return null
        val docs = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = o.optString("id").trim()
            val title = o.optString("title").trim()
            val body = o.optString("body").trim()
            if (id.isEmpty() || title.isEmpty() || body.isEmpty()) return@mapNotNull null
            LegalDoc(id, title, body)
        }
        if (docs.isEmpty()) return null
        return LegalPayload(docs)
    }

    /**
     * Volatile, so a write on one thread is seen by the interceptor and by default session
     * arguments evaluated on other threads. logoutRemote treats a blank value as no session.
     */
    @Volatile
    var sessionToken: String = ""

    /**
     * parseSpecs drops any spec row whose trimmed label exactly equals one of these.
     */
    private val HIDDEN_SPEC_LABELS = setOf(
        "\u6210\u4ea4\u540e\u4f9d\u7136tick",
        "\u552e\u540etick",
        "\u552e\u540e\u517b\u62a4",
        "\u4e70\u540e\u4ee3\u809d",
    )
    /**
     * Rows need both a label and a value and keep their response order.
     */
    private fun parseSpecs(arr: JSONArray?): List<SpecRow> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val label = o.optString("label").trim()
            val value = o.optString("value").trim()
            if (label.isEmpty() || value.isEmpty()) return@mapNotNull null
            if (HIDDEN_SPEC_LABELS.contains(label)) return@mapNotNull null
            SpecRow(label, value)
        }
    }

    /**
     * Maps several after-sale wordings onto the single Goods.CHIP_KEEP_TICK chip. The first phrase
     * matches anywhere in the tag, the other two only as the whole tag, and all other tags pass
     * through unchanged.
     */
    private fun normalizeChip(s: String): String =
        when {
            s.isEmpty() -> ""
            s.contains("成交后依然tick") -> Goods.CHIP_KEEP_TICK
            s == "售后养护" -> Goods.CHIP_KEEP_TICK
            s == "售后tick" -> Goods.CHIP_KEEP_TICK
            else -> s
        }

    /**
     * Packages need a positive id and a non-blank title; a missing price becomes "0" and a missing
     * stock 0.
     */
    private fun parsePackages(arr: JSONArray?): List<GoodsPackage> {
        if (arr == null) return emptyList()
        val list = mutableListOf<GoodsPackage>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optInt("id")
            val title = o.optString("title").trim()
            if (id <= 0 || title.isEmpty()) continue
            list.add(
                GoodsPackage(
                    id = id,
                    title = title,
                    haoJia = o.optString("haoJia").trim().ifEmpty { "0" },
                    stock = o.optInt("stock"),
                    group = o.optString("group").trim(),
                ),
            )
        }
        return list
    }

    /**
     * Null when there is neither a hint nor a positive day count. Example: {"keepTickDays":3}
     * gives days 3 with GUEST_HINT, and {"hint":"h","keepTickDays":0} gives days 0 with hint "h".
     */
    private fun parseKeepTick(o: JSONObject?): KeepTick? {
        if (o == null) return null
        val hint = o.optString("hint").trim()
        val days = o.optInt("keepTickDays")
        if (hint.isEmpty() && days <= 0) return null
        return KeepTick(
            days = days,
            hint = hint.ifEmpty { KeepTick.GUEST_HINT },
            label = o.optString("label").trim(),
            guest = o.optBoolean("guest"),
        )
    }

    /** 去掉成交后养护相关的文案行。 */
    private fun dropTickPhrases(text: String): String {
        // Every line is trimmed and blank lines are removed, so the formatting changes even when
        // nothing is filtered: "a\n\n  b" becomes "a\nb".
        return text.lineSequence()
            .map { it.trim() }
            .filter { line ->
                line.isNotEmpty() &&
                    !line.contains("成交后依然tick") &&
                    line != "售后养护" &&
                    line != "售后tick" &&
                    line != Goods.CHIP_KEEP_TICK
            }
            .joinToString("\n")
    }

    /**
     * The interceptor sets this on every request, replacing any value a caller provides.
     */
    const val USER_AGENT: String = "KOKO/0.3.4"
    /**
     * Media type for every JSON request body sent from here.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()
}
