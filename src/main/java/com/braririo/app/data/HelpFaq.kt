/*
 * Holds one help entry: a title and body text, plus a tag id string.
 */
package com.braririo.app.data

data class HelpFaq(
    val id: String,
    val tagId: String,
    val title: String,
    val body: String,
)
