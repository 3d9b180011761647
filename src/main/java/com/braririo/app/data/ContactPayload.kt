/*
 * Holds contact channels, service hours and a notice, each defaulting to empty.
 */
package com.braririo.app.data

/** 联系本站：QQ/微信/邮箱/Discord/Telegram/服务时间/说明。 */
data class ContactPayload(
    val qq: String = "",
    val wechat: String = "",
    val email: String = "",
    val discord: String = "",
    val telegramUrl: String = "",
    val hours: String = "",
    val notice: String = "",
) {
    /**
     * True if any field, hours or notice included, has non-blank text.
     */
    val hasChannel: Boolean get() = listOf(qq, wechat, email, discord, telegramUrl, hours, notice).any { it.isNotBlank() }
}
