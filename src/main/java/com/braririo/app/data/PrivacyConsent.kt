/*
 * Records consent as a version number in its own preferences file. Consent counts only while the
 * stored number equals VERSION.
 */
package com.braririo.app.data

import android.content.Context

object PrivacyConsent {
    private const val VERSION = 3

    fun accepted(context: Context): Boolean =
        context.getSharedPreferences("privacy_consent", Context.MODE_PRIVATE)
            .getInt("version", 0) == VERSION

    fun accept(context: Context) =
        context.getSharedPreferences("privacy_consent", Context.MODE_PRIVATE)
            .edit().putInt("version", VERSION).apply()

    fun revoke(context: Context) {
        // Outstanding network calls are cancelled first. Then the consent record is wiped and the
        // session logged out.
        AppReleaseApi.cancelRequests()
        CatalogApi.http.dispatcher.cancelAll()
        context.getSharedPreferences("privacy_consent", Context.MODE_PRIVATE).edit().clear().apply()
        SessionStore(context).logout()
    }
}
