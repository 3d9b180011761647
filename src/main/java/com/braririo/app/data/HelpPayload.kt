/*
 * Pairs a list of help tags with a list of FAQ entries in one value.
 */
package com.braririo.app.data

data class HelpPayload(
    val tags: List<HelpTag>,
    val faqs: List<HelpFaq>,
)
