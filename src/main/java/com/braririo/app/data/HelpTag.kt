package com.braririo.app.data

/** One help-center tag; HelpFaq.tagId points at its id. */
data class HelpTag(
    val id: String,
    val title: String,
)
