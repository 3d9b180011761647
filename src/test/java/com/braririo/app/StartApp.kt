package com.braririo.app

import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.braririo.app.Harness.button
import com.braririo.app.Harness.dialog
import com.braririo.app.Harness.launch
import com.braririo.app.Harness.settle
import com.braririo.app.Harness.texts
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
    @Test
    fun start() {
        StandIn.start()
        val main = launch()
        val consent = dialog()
        println("== ${main.javaClass.simpleName}: consent dialog ==")
        texts(consent.window!!.decorView).filter { it.isNotBlank() }.forEach { println("  $it") }
        button(consent, AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        until { main.findViewById<ViewGroup>(R.id.hot_games).childCount > 0 }
        println("== ${main.javaClass.simpleName}: home tab ==")
        texts(main.window.decorView).filter { it.isNotBlank() }.forEach { println("  $it") }
    }
}
