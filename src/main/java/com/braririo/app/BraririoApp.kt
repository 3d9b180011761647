package com.braririo.app

import android.app.Application
import com.braririo.app.ui.AccountDeletionNavigation
import com.braririo.app.ui.Cutout

/** Installs global display and navigation hooks before the first Activity is created. */
class BraririoApp : Application() {
    override fun onCreate() {
        // super.onCreate() runs first, so the Application is set up before either hook registers.
        super.onCreate()
        Cutout.install(this)
        AccountDeletionNavigation.install(this)
    }
}
