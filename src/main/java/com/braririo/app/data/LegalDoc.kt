package com.braririo.app.data

/** 协议文档。 */
data class LegalDoc(
    val id: String,
    val title: String,
    val body: String,
)
