/*
 * Maps a banner link to an in-app screen by its URI path alone; scheme, host and query are
 * ignored. An href that fails to parse does nothing. Trailing slashes are trimmed first, so
 * "/buy/" matches "/buy" and "/" becomes empty. Paths that match nothing open the buy tab.
 */
package com.braririo.app.ui

import android.content.Context
import android.net.Uri

import com.braririo.app.data.CatalogStore

/**
 * Resolves home banner link paths to in-app screens.
 */
object HomeRoutes {

    fun open(context: Context, href: String) {
        val uri = runCatching { Uri.parse(href.trim()) }.getOrNull() ?: return
        val path = uri.path.orEmpty().trimEnd('/')
        when {
            path.isEmpty() || path == "/" -> MainActivity.openTab(context, MainActivity.TAB_HOME)
            path == "/buy" -> MainActivity.openTab(context, MainActivity.TAB_BUY)
            path == "/help" -> context.startActivity(HelpCenterActivity.intent(context))
            path == "/contact" || path == "/orders/query" ->
                context.startActivity(ContactActivity.intent(context))
            // The register flag is true when "register" appears anywhere in the path, as in
            // "/accounts/register".
            path.startsWith("/accounts/") ->
                context.startActivity(LoginActivity.intent(context, path.contains("register")))
            path.startsWith("/game/") -> {
                // Takes the first segment only, so "/game/abc/x" gives "abc". An unknown slug
                // opens the buy tab.
                val slug = path.removePrefix("/game/").substringBefore('/')
                CatalogStore.find(slug)?.let { game ->
                    context.startActivity(GoodsListActivity.intent(context, game.id, game.name))
                } ?: MainActivity.openTab(context, MainActivity.TAB_BUY)
            }
            path.startsWith("/goods/") -> {
                val id = path.removePrefix("/goods/").substringBefore('/')
                // An empty id, as in "/goods//x", opens nothing, unlike other unmatched links,
                // which fall through to the buy tab. "/goods/" alone loses its slash to trimEnd
                // and lands in the else branch.
                if (id.isNotEmpty()) {
                    context.startActivity(GoodsDetailActivity.intent(context, id))
                }
            }
            else -> MainActivity.openTab(context, MainActivity.TAB_BUY)
        }
    }
}
