/*
 * Holds display data for a days tier; GUEST_HINT is the fixed text for guests.
 */
package com.braririo.app.data

/**
 * 代肝天数档的展示信息（KeepTick）。
 */
data class KeepTick(
    val days: Int,
    val hint: String,
    val label: String,
    val guest: Boolean,
) {
    companion object {
        const val GUEST_HINT =
            "成交后可帮你继续代肝至多3天（未登录按白银）。登录后按会员等级增加天数。"
    }
}
