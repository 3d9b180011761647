// Stand-in for shop.example (the catalogue, accounts, favourites, orders, contact, help and the visits
// page, which app.example serves too), part of the stand-in servers in StandIn.kt.
package standin

import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

object Shop {
    private val state get() = StandIn.state
    private val email = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

    fun handle(call: Call) {
        val p = call.path
        when {
            p == "/api/v1/games/" -> games(call)
            p == "/api/v1/search/" -> search(call)
            p.matches(Regex("/api/v1/games/[^/]+/goods/")) -> gameGoods(call, p.split('/')[4])
            p.matches(Regex("/api/v1/goods/[^/]+/")) -> state.goodsByNo(p.split('/')[4])
                ?.let { call.ok(JSONObject().put("goods", goodsJson(it))) } ?: call.fail(404, "not_found", "商品不存在")
            p == "/api/v1/captcha/" -> captcha(call)
            p == "/api/v1/login/" -> login(call)
            p == "/api/v1/register/" -> register(call)
            p == "/api/v1/password/" -> password(call)
            p == "/api/v1/me/" -> state.user(call)?.let { call.ok(JSONObject().put("user", state.userJson(it))) }
                ?: call.fail(401, "authentication_required", "未登录")
            p == "/api/v1/logout/" -> { state.sessions.remove(call.cookies["sessionid"].orEmpty()); call.ok() }
            p == "/api/v1/recovery-email/" -> recovery(call, bind = true)
            p == "/api/v1/password/reset/" -> recovery(call, bind = false)
            p == "/visits/" -> if (state.user(call) != null) call.sendText(200, "<html><body>visits</body></html>", "text/html")
                else call.sendText(302, "", "text/html")
            p == "/api/v1/favorites/" -> favorites(call)
            p == "/api/v1/favorites/toggle/" -> toggle(call)
            p == "/api/v1/favorites/remove/" -> remove(call)
            p == "/api/v1/orders/" -> orders(call)
            p == "/api/v1/orders/query/" -> query(call)
            p.matches(Regex("/api/v1/orders/[^/]+/")) -> order(call, p.split('/')[4])
            p == "/api/v1/contact/" -> call.ok(JSONObject(state.contact.toString()))
            p == "/api/v1/help/" -> call.ok(JSONObject(state.help.toString()))
            else -> call.fail(404, "not_found", "not found")
        }
    }

    private fun gameJson(game: JSONObject) = JSONObject()
        .put("id", game.getString("id")).put("name", game.getString("name"))
        .put("letter", game.getString("letter")).put("iconUrl", "").put("pk", game.getInt("pk"))

    fun goodsJson(goods: JSONObject): JSONObject = JSONObject(goods.toString()).apply {
        put("gameName", state.games.first { it.getString("id") == goods.getString("game") }.getString("name"))
        remove("game")
        remove("withdrawn")
    }

    private fun games(call: Call) = call.ok(JSONObject()
        .put("games", JSONArray(state.games.map(::gameJson)))
        .put("featured", JSONArray(state.games.filter { it.optBoolean("featured") }.map(::gameJson))))

    private fun search(call: Call) {
        val q = call.query["q"].orEmpty().trim()
        val games = state.games.filter { q.isNotEmpty() && it.getString("name").contains(q, ignoreCase = true) }
        val goods = state.goods.filter {
            q.isNotEmpty() && !it.optBoolean("withdrawn") &&
                (it.getString("goodsNo").contains(q) || it.getString("title").contains(q, ignoreCase = true))
        }
        call.ok(JSONObject().put("games", JSONArray(games.map(::gameJson))).put("goods", JSONArray(goods.map(::goodsJson))))
    }

    private fun gameGoods(call: Call, gameId: String) {
        if (state.games.none { it.getString("id") == gameId }) return call.fail(404, "not_found", "游戏不存在")
        val goods = state.goods.filter { it.getString("game") == gameId && !it.optBoolean("withdrawn") }
        call.ok(JSONObject()
            .put("goods", JSONArray(goods.map(::goodsJson)))
            .put("regions", JSONArray(goods.map { it.getString("region") }.distinct())))
    }

    private fun captcha(call: Call) {
        val session = state.sessionOrGuest(call)
        session.captcha = state.code()
        state.lastCaptcha = session
        val image = BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB)
        with(image.createGraphics()) {
            color = Color(0xF2, 0xF3, 0xF5); fillRect(0, 0, 120, 44)
            color = Color(0x22, 0x22, 0x22); font = Font(Font.MONOSPACED, Font.BOLD, 28)
            drawString(session.captcha, 16, 32)
            dispose()
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        call.ok(JSONObject().put("token", session.token)
            .put("image", "data:image/png;base64," + Base64.getEncoder().encodeToString(png)))
    }

    private fun signedIn(call: Call, user: User) =
        call.ok(JSONObject().put("token", state.newSession(user.id).token).put("user", state.userJson(user)))

    private fun login(call: Call) {
        val b = call.body
        val user = state.userNamed(b.optString("username").trim())
        if (!state.takeCaptcha(state.session(call), b.optString("captcha")) || user == null || user.password != b.optString("password")) {
            return call.fail(400, "authentication_failed", "用户名、密码或验证码错误")
        }
        signedIn(call, user)
    }

    private fun register(call: Call) {
        val b = call.body
        val username = b.optString("username").trim()
        val password = b.optString("password")
        when {
            !state.takeCaptcha(state.session(call), b.optString("captcha")) -> call.fail(400, "captcha_invalid", "验证码错误")
            username.isEmpty() -> call.fail(400, "username_required", "请输入用户名")
            state.userNamed(username) != null -> call.fail(400, "username_taken", "用户名已存在")
            password.length < 6 -> call.fail(400, "password_too_short", "密码至少6位")
            password != b.optString("password2") -> call.fail(400, "password_mismatch", "两次输入的密码不一致")
            else -> signedIn(call, state.addUser(username, password))
        }
    }

    private fun password(call: Call) {
        val user = state.user(call) ?: return call.fail(401, "authentication_required", "请先登录")
        val b = call.body
        val fresh = b.optString("new_password1")
        when {
            !state.takeCaptcha(state.session(call), b.optString("captcha")) -> call.fail(400, "captcha_invalid", "验证码错误")
            user.password != b.optString("old_password") -> call.fail(400, "authentication_failed", "原密码错误")
            fresh.length < 6 -> call.fail(400, "password_too_short", "新密码至少6位")
            fresh != b.optString("new_password2") -> call.fail(400, "password_mismatch", "两次输入的新密码不一致")
            else -> {
                user.password = fresh
                call.ok(JSONObject().put("token", call.cookies["sessionid"]).put("user", state.userJson(user)))
            }
        }
    }

    private fun recovery(call: Call, bind: Boolean) {
        val user = state.user(call)
        if (bind && user == null) return call.fail(401, "authentication_required", "请先登录")
        val status = JSONObject().put("mailReady", true)
        if (user != null && bind) {
            status.put("email", user.email).put("pendingEmail", user.pendingEmail).put("verified", user.email.isNotEmpty())
        }
        if (call.method != "POST") return call.ok(status)
        val b = call.body
        val address = b.optString("email").trim()
        when {
            !state.takeCaptcha(state.session(call), b.optString("captcha")) -> call.send(400, status.put("ok", false).put("error", "验证码错误"))
            !email.matches(address) -> call.send(400, status.put("ok", false).put("error", "邮箱格式不正确"))
            bind && user!!.password != b.optString("password") -> call.send(400, status.put("ok", false).put("error", "密码错误"))
            bind -> {
                user!!.pendingEmail = address
                state.outbox.add("to $address: verify the recovery email of ${user.username}")
                call.ok(status.put("pendingEmail", address).put("message", "验证邮件已发送至 $address"))
            }
            else -> {
                state.users.values.firstOrNull { it.email.equals(address, ignoreCase = true) }?.let {
                    state.outbox.add("to $address: reset the password of ${it.username}")
                }
                call.ok(status.put("message", "如果该邮箱已绑定账号，重置邮件已发出"))
            }
        }
    }

    private fun favKey(session: Session) = session.userId?.let { "u$it" } ?: "s${session.token}"

    private fun favorites(call: Call) {
        val session = state.sessionOrGuest(call)
        val list = state.favorites[favKey(session)].orEmpty().map { (no, at) ->
            val goods = state.goodsByNo(no)
            JSONObject().put("goodsNo", no).put("favAtMillis", at).put("stale", goods == null)
                .also { row -> goods?.let { row.put("goods", goodsJson(it)) } }
        }
        call.ok(JSONObject().put("token", session.token).put("favorites", JSONArray(list)))
    }

    private fun toggle(call: Call) {
        val session = state.sessionOrGuest(call)
        val no = call.body.optString("goodsNo").trim()
        if (state.goodsByNo(no) == null) return call.fail(404, "not_found", "商品不存在")
        val favs = state.favorites.getOrPut(favKey(session)) { LinkedHashMap() }
        val on = favs.remove(no) == null
        if (on) favs[no] = System.currentTimeMillis()
        call.ok(JSONObject().put("on", on).put("goodsNo", no).put("token", session.token))
    }

    private fun remove(call: Call) {
        val session = state.sessionOrGuest(call)
        val nos = call.body.optJSONArray("goodsNos") ?: JSONArray()
        state.favorites[favKey(session)]?.keys?.removeAll((0 until nos.length()).map { nos.getString(it) }.toSet())
        call.ok(JSONObject().put("token", session.token))
    }

    private fun orderJson(order: Order) = JSONObject()
        .put("orderNo", order.orderNo).put("goodsNo", order.goodsNo).put("status", order.status)
        .put("createdAtMillis", order.createdAtMillis)
        .also { row -> state.goods.firstOrNull { it.getString("goodsNo") == order.goodsNo }?.let { row.put("goods", goodsJson(it)) } }

    private fun orders(call: Call) {
        val user = state.user(call) ?: return call.fail(401, "authentication_required", "请先登录")
        call.ok(JSONObject().put("token", call.cookies["sessionid"])
            .put("orders", JSONArray(state.orders.filter { it.owner == user.username }.map(::orderJson))))
    }

    private fun order(call: Call, no: String) {
        val user = state.user(call) ?: return call.fail(401, "authentication_required", "请先登录")
        val order = state.orders.firstOrNull { it.orderNo == no && it.owner == user.username }
            ?: return call.fail(404, "not_found", "订单不存在")
        call.ok(JSONObject().put("token", call.cookies["sessionid"]).put("order", orderJson(order)))
    }

    private fun query(call: Call) {
        val no = call.query["order_no"].orEmpty().trim()
        val contact = call.query["c"].orEmpty().trim()
        val owner = state.user(call)?.username
        val order = state.orders.firstOrNull {
            it.orderNo == no && (it.owner == owner || (contact.isNotEmpty() && contact == it.contact))
        } ?: return call.fail(404, "not_found", "未查询到该订单")
        call.ok(JSONObject().put("order", orderJson(order)))
    }
}
