/*
 * Checks the home tab's failure path: with StandIn stopped, launching shows the load-failed status
 * and a retry button and hides hot_games. After StandIn restarts, retry fills hot_games and hides
 * both the status and the retry button.
 */
package com.braririo.app

import android.view.View
import android.view.ViewGroup
import com.braririo.app.Harness.click
import com.braririo.app.Harness.launchAccepted
import com.braririo.app.Harness.text
import com.braririo.app.Harness.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandIn

/** The home tab's error path: a catalogue that can't be fetched shows the failure, and retry loads it. */
@RunWith(RobolectricTestRunner::class)
class CatalogFailureTest {
    /**
     * Restarts StandIn after each test, so a failure midway never leaves it stopped for later
     * tests.
     */
    @After
    fun restart() = StandIn.start()

    @Test
    fun failedFetchShowsFailureAndRetryFills() {
        StandIn.stop()
        val main = launchAccepted(serve = false)
        val root = main.window.decorView
        val retry = root.findViewById<View>(R.id.retry)
        until { retry.visibility == View.VISIBLE }
        assertEquals(main.getString(R.string.catalog_load_failed), text(root, R.id.status))
        assertEquals(View.GONE, root.findViewById<View>(R.id.hot_games).visibility)
        StandIn.start()
        click(root, R.id.retry)
        until { root.findViewById<ViewGroup>(R.id.hot_games).childCount > 0 }
        assertEquals(View.GONE, retry.visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.status).visibility)
    }
}
