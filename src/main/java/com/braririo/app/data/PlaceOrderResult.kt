/*
 * Bundles a success flag, error text, a login-needed flag and an optional payload.
 */
package com.braririo.app.data

data class PlaceOrderResult(
    val ok: Boolean,
    val error: String = "",
    val needLogin: Boolean = false,
    val payload: OrderPayload? = null,
)
