/*
 * Binds game, search-hit and goods images into ImageViews with rounded corners. A non-blank remote
 * URL goes to RemoteIcons, and otherwise a local drawable resource is shown center-cropped. A
 * goods cover without a URL looks its game up by name, then takes the same path as a game icon.
 * Rounding clips the view to an outline whose radius is the given dp scaled by screen density.
 */
package com.braririo.app.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import com.braririo.app.data.CatalogStore
import com.braririo.app.data.GameItem
import com.braririo.app.data.Goods
import com.braririo.app.data.MockCatalog

object PzIcons {
    fun round(view: ImageView, cornerDp: Float) = clipRound(view, cornerDp, false)

    fun roundTop(view: ImageView, cornerDp: Float) = clipRound(view, cornerDp, true)

    private fun clipRound(view: ImageView, cornerDp: Float, topOnly: Boolean) {
        // Converts dp to pixels, so 8dp at density 2.0 gives a 16px radius.
        val radius = cornerDp * view.resources.displayMetrics.density
        view.clipToOutline = true
        view.outlineProvider = object : ViewOutlineProvider() {
            // The outline is read from the view's current size each time it is requested, so it
            // follows later layout changes.
            override fun getOutline(v: View, outline: Outline) {
                // Pushing the bottom edge past the view hides the lower rounded corners.
                val bottom = v.height + if (topOnly) radius.toInt() else 0
                outline.setRoundRect(0, 0, v.width, bottom, radius)
            }
        }
    }

    fun bindGame(view: ImageView, game: GameItem, cornerDp: Float = 8f, topOnly: Boolean = false) {
        // The URL wins over the resource, and if the URL is blank and iconRes is 0 the view keeps
        // whatever image it already had.
        if (game.iconUrl.isNotBlank()) RemoteIcons.bind(view, game.iconUrl, cornerDp, topOnly)
        else if (game.iconRes != 0) {
            view.setImageResource(game.iconRes)
            view.scaleType = ImageView.ScaleType.CENTER_CROP
            clipRound(view, cornerDp, topOnly)
        }
    }

    fun bindHit(view: ImageView, iconUrl: String, iconRes: Int, cornerDp: Float = 8f) {
        // No topOnly is passed here, so a resource-backed hit icon is always rounded on all four
        // corners.
        if (iconUrl.isNotBlank()) RemoteIcons.bind(view, iconUrl, cornerDp)
        else bindRes(view, iconRes, cornerDp)
    }

    fun bindGoodsCover(view: ImageView, goods: Goods, cornerDp: Float = 10f, topOnly: Boolean = false) {
        if (goods.coverUrl.isNotBlank()) RemoteIcons.bind(view, goods.coverUrl, cornerDp, topOnly)
        else bindGameName(view, goods.gameName, cornerDp, topOnly)
    }

    fun bindGameName(view: ImageView, gameName: String, cornerDp: Float = 8f, topOnly: Boolean = false) {
        // The live catalog is searched before the mock one, and names must match exactly; if
        // neither has the name, the view is left untouched.
        val game = CatalogStore.games.firstOrNull { it.name == gameName }
            ?: MockCatalog.games.firstOrNull { it.name == gameName } ?: return
        bindGame(view, game, cornerDp, topOnly)
    }

    fun bindRes(view: ImageView, iconRes: Int, cornerDp: Float = 8f) {
        // Zero means no resource, so the view is left as it was.
        if (iconRes == 0) return
        view.setImageResource(iconRes)
        view.scaleType = ImageView.ScaleType.CENTER_CROP
        round(view, cornerDp)
    }
}
