package com.braririo.app.data

/** 验证码：token + 图片。 */
data class CaptchaPayload(
    val token: String = "",
    val image: String = "",
)
