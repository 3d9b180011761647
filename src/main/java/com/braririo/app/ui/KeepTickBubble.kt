package com.braririo.app.ui

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import com.braririo.app.data.Goods
import com.braririo.app.data.KeepTick

/**
 * The 「买后代肝」explainer: a small bubble shown as a PopupWindow anchored to the
 * tapped view. Only wired when the row or chip actually carries the 买后代肝 tag.
 */
object KeepTickBubble {

    /** Makes [chip] pop the bubble if it is the 买后代肝 chip; otherwise leaves it alone. */
    fun bindChip(chip: TextView, goods: Goods) {
        // Exact text match; any other chip keeps its current listener.
        if (chip.text.toString() != Goods.CHIP_KEEP_TICK) return
        chip.setOnClickListener { show(it, goods.keepTick) }
    }

    /** Whole-row tap. Clears the click listener unless the row is a 买后代肝 listing. */
    fun bindRow(view: View, goods: Goods) {
        if (goods.sellingChips().contains(Goods.CHIP_KEEP_TICK)) {
            view.setOnClickListener { show(it, goods.keepTick) }
        } else {
            // Cleared so a view bound again to a non-买后代肝 listing does not keep an old bubble
            // listener.
            view.setOnClickListener(null)
        }
    }

    fun show(anchor: View, tick: KeepTick?) {
        val dp = anchor.resources.displayMetrics.density
        val pad = (10 * dp).toInt()

        val label = TextView(anchor.context).apply {
            text = styledHint(tick)
            textSize = 12f
            setTextColor(Color.parseColor("#333333"))
            setPadding(pad, (8 * dp).toInt(), pad, (8 * dp).toInt())
            maxWidth = (240 * dp).toInt()
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                setStroke((1 * dp).toInt(), Color.parseColor("#EBEBEB"))
                cornerRadius = 8 * dp
            }
        }
        // Focusable together with outside-touchable lets a tap outside the bubble dismiss it.
        PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            elevation = 12f
            isOutsideTouchable = true
            // Opens 4dp below the anchor.
            showAsDropDown(anchor, 0, (4 * dp).toInt())
        }
    }

    /** Bolds the day count in the "至多N天" clause. */
    internal fun styledHint(tick: KeepTick?): CharSequence {
        // Falls back to 3 days when no positive value is given.
        val days = tick?.days?.takeIf { it > 0 } ?: 3
        // A null or empty hint uses the default text, whose clause is 至多3天.
        val raw = tick?.hint.orEmpty().ifEmpty { KeepTick.GUEST_HINT }
        // If the hint states a different day count from days, the marker is not found and the text
        // comes back unbolded.
        val marker = "至多${days}天"
        val start = raw.indexOf(marker)
        if (start < 0) return raw
        val end = start + "至多".length + days.toString().length
        return SpannableString(raw).apply {
            // The +2 skips 至多, so only the digits are bold. With the default text and days 3,
            // start is 10 and end is 13, which bolds index 12, "3".
            setSpan(StyleSpan(Typeface.BOLD), start + 2, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
