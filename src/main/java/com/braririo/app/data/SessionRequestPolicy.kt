/*
 * Makes a sessionid cookie, empty for blank tokens; attaching needs no existing cookie and one
 * fixed host.
 */
package com.braririo.app.data

object SessionRequestPolicy {
    fun cookie(token: String): String = token.takeIf { it.isNotBlank() }?.let { "sessionid=$it" }.orEmpty()

    fun attachDefaultCookie(existing: String?, token: String, host: String): Boolean =
        existing == null && token.isNotBlank() && host == "shop.example"
}
