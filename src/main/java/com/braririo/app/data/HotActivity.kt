/*
 * Describes one hot activity. Label falls back to a fixed default string when the caller omits it.
 */
package com.braririo.app.data

data class HotActivity(val id: String, val title: String, val subtitle: String, val accentHex: String, val gameId: String, val label: String = "热门活动")
