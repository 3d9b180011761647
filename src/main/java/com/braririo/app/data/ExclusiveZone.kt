/*
 * Pairs an optional lead entry with a list of service entries; both default to empty.
 */
package com.braririo.app.data

data class ExclusiveZone(
    val lead: ExclusiveEntry? = null,
    val services: List<ExclusiveEntry> = emptyList()
)
