/*
 * Groups the full game list with a separate featured list in one payload.
 */
package com.braririo.app.data

data class CatalogPayload(
    val games: List<GameItem>,
    val featured: List<GameItem>,
)
