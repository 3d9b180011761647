// Stand-in for service.example (customer support tickets, the agents' workbench and agent
// management), part of the stand-in servers in StandIn.kt.
package standin

import org.json.JSONArray
import org.json.JSONObject
import java.time.OffsetDateTime
import java.util.UUID

class Ticket(val id: String, val title: String, val category: String, val ownerId: Long) {
    var status = "open"
    var assignee: Long? = null
    val createdAt: String = OffsetDateTime.now().toString()
    var updatedAt: String = createdAt
    val messages = ArrayList<JSONObject>()
    val audit = ArrayList<JSONObject>()
}

object Support {
    private const val PAGE = 10
    private val state get() = StandIn.state
    val tickets = ArrayList<Ticket>()
    private var nextMessage = 1L

    private fun staff(user: User) = user.role == "agent" || user.role == "manager"

    fun handle(call: Call) {
        val session = state.session(call)
        val user = state.user(call) ?: return call.fail(401, "authentication_required", "请先登录。")
        if (call.method == "POST" && !state.csrfOk(call, "https://service.example")) {
            return call.fail(403, "csrf_failed", "会话校验失败，请刷新后重试。")
        }
        val p = call.path.removePrefix("/api/v1/support/")
        val parts = p.split('/').filter { it.isNotEmpty() }
        when {
            p.isEmpty() -> {
                val pair = state.csrf(session!!)
                call.setCookie("csrftoken", pair.first)
                call.ok(JSONObject().put("csrfToken", pair.second).put("capabilities", state.userJson(user).get("capabilities")))
            }
            p == "tickets/" && call.method == "POST" -> create(call, user)
            p == "tickets/" -> page(call, user, tickets.filter { it.ownerId == user.id })
            p == "workbench/" -> {
                if (!staff(user)) return call.fail(403, "forbidden", "当前操作无权限。")
                page(call, user, when (call.query["queue"]) {
                    "unassigned" -> tickets.filter { it.assignee == null && it.status != "closed" }
                    "all" -> if (user.role == "manager") tickets else return call.fail(403, "forbidden", "当前操作无权限。")
                    else -> tickets.filter { it.assignee == user.id }
                })
            }
            p == "agents/" -> agents(call, user)
            p == "agents/create/" -> createAgent(call, user)
            parts.size >= 2 && parts[0] == "tickets" -> ticket(call, user, parts[1], parts.getOrNull(2))
            else -> call.fail(404, "not_found", "not found")
        }
    }

    private fun name(id: Long?) = id?.let { state.users[it] }?.nickname.orEmpty()

    private fun json(ticket: Ticket, user: User): JSONObject {
        val open = ticket.status != "closed"
        val mine = ticket.ownerId == user.id
        val manager = user.role == "manager"
        val handler = staff(user) && (manager || ticket.assignee == user.id)
        return JSONObject().put("id", ticket.id).put("title", ticket.title).put("category", ticket.category)
            .put("status", ticket.status).put("createdAt", ticket.createdAt).put("updatedAt", ticket.updatedAt)
            .put("assignee", ticket.assignee?.let { JSONObject().put("id", it).put("name", name(it)) } ?: JSONObject.NULL)
            .put("canReply", open && (mine || handler))
            .put("canClaim", open && staff(user) && ticket.assignee == null)
            .put("canAssign", manager)
            .put("canChangeStatus", mine || handler)
    }

    private fun page(call: Call, user: User, list: List<Ticket>) {
        val page = (call.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val rows = list.sortedByDescending { it.updatedAt }.drop((page - 1) * PAGE).take(PAGE)
        call.ok(JSONObject().put("tickets", JSONArray(rows.map { json(it, user) }))
            .put("page", page).put("hasNext", list.size > page * PAGE))
    }

    private fun event(ticket: Ticket, action: String, before: String = "", after: String = "") {
        ticket.updatedAt = OffsetDateTime.now().toString()
        ticket.audit.add(JSONObject().put("action", action).put("createdAt", ticket.updatedAt)
            .put("details", JSONObject().put("before", before).put("after", after)))
    }

    private fun message(ticket: Ticket, user: User, body: String) {
        ticket.messages.add(JSONObject().put("id", nextMessage++).put("body", body)
            .put("author", if (ticket.ownerId == user.id) "customer" else "agent")
            .put("authorName", user.nickname).put("createdAt", OffsetDateTime.now().toString()))
        event(ticket, "message_added")
    }

    private fun create(call: Call, user: User) {
        val title = call.body.optString("title").trim()
        val body = call.body.optString("body").trim()
        if (title.isEmpty() || body.isEmpty()) return call.fail(400, "invalid", "请填写标题和问题描述。")
        val category = call.body.optString("category").takeIf { it in setOf("account", "privacy", "product") } ?: "general"
        val ticket = Ticket(UUID.randomUUID().toString(), title, category, user.id)
        tickets.add(ticket)
        event(ticket, "ticket_created")
        message(ticket, user, body)
        call.ok(JSONObject().put("ticket", json(ticket, user)), 201)
    }

    private fun ticket(call: Call, user: User, id: String, action: String?) {
        val ticket = tickets.firstOrNull { it.id == id }
        if (ticket == null || (ticket.ownerId != user.id && !staff(user))) return call.fail(404, "not_found", "工单不存在或无权访问。")
        val flags = json(ticket, user)
        val body = call.body
        when (action) {
            null -> return call.ok(JSONObject().put("ticket", flags).put("messages", JSONArray(ticket.messages))
                .put("audit", JSONArray(if (user.role == "manager") ticket.audit else emptyList<JSONObject>())))
            "messages" -> {
                val text = body.optString("body").trim()
                if (!flags.getBoolean("canReply")) return call.fail(if (ticket.status == "closed") 409 else 403, "cannot_reply", "该工单无法回复。")
                if (text.isEmpty()) return call.fail(400, "invalid", "请填写回复内容。")
                message(ticket, user, text)
                if (ticket.ownerId != user.id && ticket.status == "open") ticket.status = "in_progress"
            }
            "claim" -> {
                if (!staff(user)) return call.fail(403, "forbidden", "当前操作无权限。")
                if (ticket.assignee != null || ticket.status == "closed") return call.fail(409, "conflict", "工单已被认领。")
                ticket.assignee = user.id
                ticket.status = "in_progress"
                event(ticket, "ticket_claimed", "", user.nickname)
            }
            "assign" -> {
                if (user.role != "manager") return call.fail(403, "forbidden", "当前操作无权限。")
                val to = if (body.isNull("assigneeId")) null else body.optLong("assigneeId")
                if (to != null && state.users[to]?.let(::staff) != true) return call.fail(400, "invalid", "该用户不是客服。")
                val before = name(ticket.assignee)
                ticket.assignee = to
                event(ticket, "ticket_assigned", before, name(to))
            }
            "status" -> {
                val next = body.optString("status")
                if (!flags.getBoolean("canChangeStatus")) return call.fail(403, "forbidden", "当前操作无权限。")
                if (next !in setOf("open", "closed")) return call.fail(400, "invalid", "状态无效。")
                val before = ticket.status
                ticket.status = next
                event(ticket, "status_changed", before, next)
            }
            else -> return call.fail(404, "not_found", "not found")
        }
        call.ok(JSONObject().put("ticket", json(ticket, user)))
    }

    private fun agents(call: Call, user: User) {
        if (user.role != "manager") return call.fail(403, "forbidden", "当前操作无权限。")
        if (call.method == "POST") {
            val target = state.userNamed(call.body.optString("username").trim())
                ?: return call.fail(404, "not_found", "用户不存在。")
            val role = call.body.optString("role")
            if (role !in setOf("agent", "manager", "none")) return call.fail(400, "invalid", "角色无效。")
            if (target.id == user.id) return call.fail(409, "conflict", "不能修改自己的角色。")
            target.role = role
        }
        listAgents(call)
    }

    private fun listAgents(call: Call) {
        call.ok(JSONObject().put("agents", JSONArray(state.users.values.filter(::staff).map {
            JSONObject().put("id", it.id).put("username", it.username).put("name", it.nickname).put("role", it.role)
        })))
    }

    private fun createAgent(call: Call, user: User) {
        if (user.role != "manager") return call.fail(403, "forbidden", "当前操作无权限。")
        val b = call.body
        val username = b.optString("username").trim()
        val password = b.optString("password")
        val role = b.optString("role").takeIf { it in setOf("agent", "manager") } ?: return call.fail(400, "invalid", "角色无效。")
        when {
            username.isEmpty() -> call.fail(400, "invalid", "请填写用户名。")
            state.userNamed(username) != null -> call.fail(409, "conflict", "用户名已存在。")
            password.length < 6 || password != b.optString("password2") -> call.fail(400, "invalid", "初始密码至少6位且两次一致。")
            else -> {
                state.addUser(username, password, role)
                listAgents(call)
            }
        }
    }
}
