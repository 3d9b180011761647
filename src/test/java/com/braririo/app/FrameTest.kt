package com.braririo.app

import com.braririo.app.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertNotNull

@RunWith(RobolectricTestRunner::class)
class FrameTest {
    @Test
    fun startShowsConsent() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(ShadowDialog.getLatestDialog())
    }
}
