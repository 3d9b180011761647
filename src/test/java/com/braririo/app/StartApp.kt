package com.braririo.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.braririo.app.Harness.button
import com.braririo.app.Harness.dialog
import com.braririo.app.Harness.launch
import com.braririo.app.Harness.settle
import com.braririo.app.Harness.until
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandIn

/**
 * The README's start command: starts the stand-in servers, launches the app from the launcher
 * under Robolectric and prints what a user sees: the consent dialog, then the home tab.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    @Test
    fun start() {
        StandIn.start()
        val main = launch()
        val consent = dialog()
        println("== ${main.javaClass.simpleName}: consent dialog ==")
        texts(consent.window!!.decorView).forEach { println("  $it") }
        button(consent, AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        until { main.findViewById<ViewGroup>(R.id.hot_games).childCount > 0 }
        println("== ${main.javaClass.simpleName}: home tab ==")
        texts(main.window.decorView).forEach { println("  $it") }
    }
}
