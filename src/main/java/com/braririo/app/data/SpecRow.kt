package com.braririo.app.data

/** One label / value line of a goods' asset details. */
data class SpecRow(
    val label: String,
    val value: String,
)
