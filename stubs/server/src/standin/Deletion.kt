// Stand-in for api.example (account deletion), part of the stand-in servers in StandIn.kt.
package standin

import org.json.JSONArray
import org.json.JSONObject

class DeletionOperation(val id: String, val receipt: String, val userId: Long) {
    var state = "pending"
}

object Deletion {
    private const val MAX_FAILED_PASSWORDS = 3
    private val state get() = StandIn.state
    val operations = HashMap<String, DeletionOperation>()

    fun handle(call: Call) {
        when {
            call.path == "/api/v1/account/delete/" && call.method == "POST" -> submit(call)
            call.path == "/api/v1/account/delete/" -> preview(call)
            call.path == "/api/v1/account/delete/status/" -> status(call)
            else -> call.fail(404, "not_found", "not found")
        }
    }

    private fun preview(call: Call) {
        val user = state.user(call) ?: return call.fail(401, "authentication_required", "请先登录")
        // The last manager hands the role over before the account can go.
        val lastManager = user.role == "manager" && state.users.values.count { it.role == "manager" } == 1
        val answer = JSONObject().put("userId", user.id.toString()).put("canDelete", !lastManager).put("synchronous", true)
            .put("deletionEffects", JSONArray(listOf("账号与登录信息将被删除", "收藏与找回邮箱将被清除", "所有设备上的登录将失效")))
            .put("retentionNotice", "订单与交易记录按法律要求保留。")
        if (lastManager) return call.ok(answer.put("blocker", JSONObject().put("message", "请先将主管职责交接给其他账号")))
        val op = DeletionOperation(state.token(24), state.token(40), user.id)
        operations[op.id] = op
        val csrf = state.csrf(state.session(call)!!)
        call.setCookie("csrftoken", csrf.first)
        call.ok(answer.put("operationId", op.id).put("receiptToken", op.receipt).put("csrfToken", csrf.second))
    }

    private fun result(call: Call, op: DeletionOperation) =
        call.ok(JSONObject().put("operationId", op.id).put("state", op.state).put("completed", op.state == "completed"))

    private fun submit(call: Call) {
        val user = state.user(call) ?: return call.fail(401, "authentication_required", "请先登录")
        val b = call.body
        if (!state.csrfOk(call, "https://api.example")) return call.fail(403, "csrf_failed", "会话校验失败")
        val op = operations[b.optString("operationId")]
        if (op == null || op.userId != user.id || op.receipt != b.optString("receiptToken")) {
            return call.fail(400, "invalid_operation", "注销请求已失效，请重新打开注销页面")
        }
        if (user.failedDeletes >= MAX_FAILED_PASSWORDS) return call.fail(429, "rate_limited", "尝试次数过多，请稍后再试")
        if (b.opt("ack") != true) return call.fail(400, "confirmation_required", "请确认注销")
        if (b.optString("currentPassword") != user.password) {
            user.failedDeletes++
            return call.fail(400, "authentication_failed", "密码错误")
        }
        state.deleteUser(user)
        op.state = "completed"
        result(call, op)
    }

    private fun status(call: Call) {
        val op = operations[call.header("X-Deletion-Operation")]
        if (op == null || op.receipt != call.header("X-Deletion-Receipt-Token")) return call.fail(404, "not_found", "未找到该注销请求")
        result(call, op)
    }
}
