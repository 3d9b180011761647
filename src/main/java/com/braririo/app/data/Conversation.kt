package com.braririo.app.data

/** 쪽지 대화 한 줄. */
data class Conversation(
    val id: String,
    val name: String,
    val preview: String,
    val timeHint: String,
    val unread: Int = 0,
    val official: Boolean = false,
    val notice: Boolean = false,
    val privateTag: Boolean = false,
    val label: String? = null,
    val status: String? = null
)
