/*
 * Wraps a support-ticket JSON API, turning each public call into a GET or POST through request and
 * parsing the reply into a SupportResult. Reads send only the session cookie. Writes also need a
 * CSRF pair tied to the same session, fetched on demand through context, which stores the
 * csrftoken cookie and the csrfToken body field in the shared csrf field. A 401, or a 403 that
 * looks CSRF-related, clears that pair so the next write fetches a new one.
 */
package com.braririo.app.data

import okhttp3.Cookie
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object SupportApi {
    private val json = "application/json; charset=utf-8".toMediaType()
    /**
     * Accepts only the canonical 8-4-4-4-12 hex form; it guards ticket ids in request paths and
     * filters ticket rows in responses.
     */
    private val uuid = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
    /**
     * Redirects are not followed, so a 3xx reply reaches parse as a non-2xx status and becomes a
     * failure.
     */
    private val client = CatalogApi.http.newBuilder().followRedirects(false).followSslRedirects(false).build()
    /**
     * Holds one pair for one session; volatile so a pair stored by one thread is seen by others,
     * and a bootstrap for another session replaces it.
     */
    @Volatile private var csrf: Csrf? = null

    fun clearSession() { csrf = null }
    fun context(session: String): SupportResult = request(session, "/api/v1/support/", null, bootstrap = true)
    /**
     * A null queue lists the caller's own tickets; any queue other than mine, unassigned or all
     * falls back to mine, and a page below 1 becomes 1, e.g. page=0 sends page=1.
     */
    fun tickets(session: String, page: Int = 1, queue: String? = null): SupportResult =
        request(session, if (queue == null) "/api/v1/support/tickets/?page=${page.coerceAtLeast(1)}" else "/api/v1/support/workbench/?queue=${queue.takeIf { it in setOf("mine", "unassigned", "all") } ?: "mine"}&page=${page.coerceAtLeast(1)}", null, false)
    fun detail(session: String, id: String): SupportResult = ticketRequest(session, id)
    fun create(session: String, title: String, body: String, category: String): SupportResult =
        request(session, "/api/v1/support/tickets/", JSONObject().put("title", title).put("body", body).put("category", category), false)
    fun reply(session: String, id: String, body: String): SupportResult = ticketRequest(session, id, "messages/", JSONObject().put("body", body))
    fun claim(session: String, id: String): SupportResult = ticketRequest(session, id, "claim/", JSONObject())
    fun changeStatus(session: String, id: String, status: String): SupportResult = ticketRequest(session, id, "status/", JSONObject().put("status", status))
    /**
     * A null agentId sends an explicit JSON null for assigneeId rather than omitting the key.
     */
    fun assign(session: String, id: String, agentId: Long?): SupportResult = ticketRequest(session, id, "assign/", JSONObject().put("assigneeId", agentId ?: JSONObject.NULL))
    fun agents(session: String): SupportResult = request(session, "/api/v1/support/agents/", null, false)
    /**
     * Uses the same path as agents; the presence of a body makes this a POST instead of a GET.
     */
    fun setRole(session: String, username: String, role: String): SupportResult = request(session, "/api/v1/support/agents/", JSONObject().put("username", username).put("role", role), false)
    fun createAgent(session: String, username: String, password: String, password2: String, role: String): SupportResult =
        request(session, "/api/v1/support/agents/create/", JSONObject().put("username", username).put("password", password).put("password2", password2).put("role", role), false)

    private fun ticketRequest(session: String, id: String, suffix: String = "", body: JSONObject? = null): SupportResult {
        // Rejects malformed ids locally, without a network call, using the same status and message
        // as a server 404.
        if (!uuid.matches(id)) return SupportResult(false, 404, "工单不存在或无权访问。", "not_found")
        return request(session, "/api/v1/support/tickets/$id/$suffix", body, false)
    }

    private fun request(session: String, path: String, body: JSONObject?, bootstrap: Boolean): SupportResult {
        // A blank session fails with 401 before any request is built.
        if (session.isBlank()) return SupportResult(false, 401, "请先登录。", "authentication_required")
        // Any exception while building, sending or reading becomes status 0 with code
        // network_error.
        return try {
            val request = Request.Builder().url("https://service.example$path").header("Accept", "application/json")
            if (body != null) {
                // Writes need a CSRF pair bound to this session; fetch it via the context call if missing.
                var current = csrf?.takeIf { it.session == session }
                if (current == null) {
                    val bootstrapResult = context(session)
                    // A failed bootstrap is returned unchanged, so the caller sees that error
                    // instead of a CSRF one.
                    if (!bootstrapResult.ok) return bootstrapResult
                    // Re-read because context stores the pair as a side effect. It stays null if
                    // that reply lacked the cookie or the token.
                    current = csrf?.takeIf { it.session == session }
                }
                val c = current ?: return SupportResult(false, 403, "会话校验失败，请刷新后重试。", "csrf_required")
                // The cookie value and the header value both come from the same bootstrap reply.
                request.header("Cookie", "sessionid=$session; csrftoken=${c.cookie}")
                    .header("X-CSRFToken", c.header)
                    .header("Origin", "https://service.example")
                    .post(body.toString().toRequestBody(json))
            } else request.header("Cookie", "sessionid=$session").get()
            client.newCall(request.build()).execute().use { response ->
                val root = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
                if (bootstrap && response.isSuccessful && root?.optBoolean("ok") == true) {
                    // The token is read from the Set-Cookie headers of this response, matched
                    // against its request URL.
                    val cookie = response.request.url.let { Cookie.parseAll(it, response.headers).firstOrNull { c -> c.name == "csrftoken" }?.value }
                    val header = root.optString("csrfToken")
                    if (!cookie.isNullOrBlank() && header.isNotBlank()) csrf = Csrf(session, header, cookie)
                }
                if (response.code == 401) csrf = null
                // A 403 with an unparsable body also drops the pair, since its cause cannot be
                // told apart.
                if (response.code == 403 && (root == null || root.optString("code").contains("csrf", true))) csrf = null
                parse(root, response.code)
            }
        } catch (_: Exception) { SupportResult(false, 0, "网络连接失败，请检查网络后重试。", "network_error") }
    }

    private fun parse(root: JSONObject?, status: Int): SupportResult {
        // A 200 reply with ok=false still fails and keeps status 200.
        if (root == null || !root.optBoolean("ok") || status !in 200..299) {
            val fallback = when (status) { 401 -> "登录已失效，请重新登录。"; 403 -> "当前操作无权限，或会话校验失败，请刷新后重试。"; 404 -> "工单不存在或无权访问。"; 409 -> "工单状态已变更，请刷新后再操作。"; 429 -> "操作过于频繁，请稍后再试。"; else -> "服务暂不可用，请稍后重试。" }
            // Prefers the server's error text; a blank or missing one falls back to the
            // status-based message.
            return SupportResult(false, status, root?.optString("error").orEmpty().ifBlank { fallback }, root?.optString("code").orEmpty())
        }
        // Missing arrays give empty lists, a missing page defaults to 1, and a missing hasNext is
        // false.
        return SupportResult(true, status,
            capabilities = SupportCapabilities.parse(root.optJSONObject("capabilities")),
            tickets = objects(root.optJSONArray("tickets")).mapNotNull(::parseTicket),
            ticket = root.optJSONObject("ticket")?.let(::parseTicket),
            messages = objects(root.optJSONArray("messages")).map { SupportMessage(it.optLong("id"), it.optString("body"), it.optString("author"), it.optString("authorName"), it.optString("createdAt")) },
            audit = objects(root.optJSONArray("audit")).map { event -> val d = event.optJSONObject("details"); SupportAuditEvent(event.optString("action"), event.optString("createdAt"), d?.optString("before").orEmpty(), d?.optString("after").orEmpty()) },
            agents = objects(root.optJSONArray("agents")).map { SupportAgent(it.optLong("id"), it.optString("username"), it.optString("name"), it.optString("role")) },
            page = root.optInt("page", 1), hasNext = root.optBoolean("hasNext"),
        )
    }

    private fun parseTicket(row: JSONObject): SupportTicket? {
        // A row with a non-UUID id is dropped from lists and turns a single ticket into null.
        val id = row.optString("id"); if (!uuid.matches(id)) return null
        val assignee = row.optJSONObject("assignee")
        // Without an assignee object, the assignee id is null and the name is empty.
        return SupportTicket(id, row.optString("title"), row.optString("category"), row.optString("status"), row.optString("createdAt"), row.optString("updatedAt"), assignee?.optLong("id"), assignee?.optString("name").orEmpty(), row.optBoolean("canReply"), row.optBoolean("canClaim"), row.optBoolean("canAssign"), row.optBoolean("canChangeStatus"))
    }

    /**
     * Entries that are not JSON objects are skipped.
     */
    private fun objects(array: JSONArray?): List<JSONObject> = if (array == null) emptyList() else List(array.length()) { index -> array.optJSONObject(index) }.filterNotNull()
    private data class Csrf(val session: String, val header: String, val cookie: String)
}
