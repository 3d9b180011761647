package com.braririo.app.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.TextView
import com.braririo.app.data.GameItem
import com.braririo.app.data.MockCatalog

/** Draws a coloured letter badge on a TextView. */
object Badge {
    fun bind(view: TextView, hex: String, letter: String, cornerDp: Float = 8f) {
        view.text = letter
        view.gravity = Gravity.CENTER
        view.setTextColor(Color.WHITE)
        // This converts dp to pixels. For example, 8 dp at density 2.0 gives a 16 px radius.
        val px = cornerDp * view.resources.displayMetrics.density
        view.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = px
            // Color.parseColor throws IllegalArgumentException for a malformed colour string.
            setColor(Color.parseColor(hex))
        }
    }

    fun bindGame(view: TextView, game: GameItem, cornerDp: Float = 8f) =
        bind(view, game.iconHex, game.letter, cornerDp)

    /** Badge for a plain game-name string. Reuses the matching catalog game's icon
     *  and letter, else falls back to the given colour and the name's first letter. */
    fun bindGameName(view: TextView, gameName: String, fallbackHex: String, cornerDp: Float = 8f) {
        val matched = MockCatalog.games.firstOrNull { it.name == gameName }
        // A name with no catalog match and no characters falls back to "K".
        bind(view, matched?.iconHex ?: fallbackHex, matched?.letter ?: gameName.take(1).ifEmpty { "K" }, cornerDp)
    }
}
