package com.braririo.app.data

/** 登录结果。 */
data class LoginResult(
    val ok: Boolean,
    val error: String = "",
    val token: String = "",
    val userId: String = "",
    val username: String = "",
    val nickname: String = "",
    val capabilities: SupportCapabilities = SupportCapabilities(),
)
