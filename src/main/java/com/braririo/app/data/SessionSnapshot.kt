/*
 * Read-only session state; authenticated whenever owner differs from guest; toString hides the
 * token.
 */
package com.braririo.app.data

class SessionSnapshot internal constructor(val owner: String, val userId: String, internal val token: String, internal val generation: Long) {
    val authenticated get() = owner != LocalDataPolicy.GUEST
    override fun toString() = "SessionSnapshot"
}
