/*
 * Checks when the session cookie is attached, and when a deletion result is accepted or counts as
 * an explicit rejection. Each case is a direct call on SessionRequestPolicy or
 * AccountDeletionPolicy with a hand-written body and HTTP status.
 */
package com.braririo.app

import com.braririo.app.data.AccountDeletionPolicy
import com.braririo.app.data.DeletionProof
import com.braririo.app.data.SessionRequestPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The request and deletion rules that the account screens rest on. */
@RunWith(RobolectricTestRunner::class)
class PolicyTest {
    /**
     * The default cookie is attached only when no explicit cookie is given, the token is not blank
     * and the host is shop.example. An empty explicit cookie still counts as given.
     */
    @Test
    fun sessionCookieGoesOnlyToTheShopAndNeverOverAnExplicitOne() {
        assertTrue(SessionRequestPolicy.attachDefaultCookie(null, "t", "shop.example"))
        assertFalse(SessionRequestPolicy.attachDefaultCookie(null, "t", "service.example"))
        assertFalse(SessionRequestPolicy.attachDefaultCookie("", "t", "shop.example"))
        assertFalse(SessionRequestPolicy.attachDefaultCookie(null, " ", "shop.example"))
        assertEquals("", SessionRequestPolicy.cookie(""))
    }

    /**
     * A result passes only when its operationId matches the proof and its state is completed.
     */
    @Test
    fun deletionResultMustMatchTheOperationAndItsState() {
        val proof = DeletionProof("o".repeat(16), "r".repeat(20))
        fun result(body: String, status: Int = 200) = AccountDeletionPolicy.result(body, status, proof)
        val done = result("""{"ok":true,"operationId":"${proof.operationId}","state":"completed","completed":true}""")
        assertTrue(done.ok && done.completed)
        assertFalse(result("""{"ok":true,"operationId":"other-operation-id","state":"completed","completed":true}""").ok)
        assertFalse(result("""{"ok":true,"operationId":"${proof.operationId}","state":"pending","completed":true}""").ok)
        val wrong = result("""{"ok":false,"code":"authentication_failed","error":"x"}""", 400)
        // authentication_failed with status 400 is an explicit rejection. rate_limited counts only
        // with status 429, and a body that is not JSON with status 502 does not count.
        assertTrue(AccountDeletionPolicy.isExplicitRejection(wrong))
        assertTrue(AccountDeletionPolicy.isExplicitRejection(result("""{"ok":false,"code":"rate_limited"}""", 429)))
        assertFalse(AccountDeletionPolicy.isExplicitRejection(result("""{"ok":false,"code":"rate_limited"}""", 400)))
        assertFalse(AccountDeletionPolicy.isExplicitRejection(result("<html>", 502)))
    }
}
