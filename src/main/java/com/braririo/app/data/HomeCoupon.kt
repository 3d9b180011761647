/*
 * Describes a home-page coupon; only the title is required, and tip, amount and href default to
 * empty strings.
 */
package com.braririo.app.data

data class HomeCoupon(
    val title: String,
    val tip: String = "",
    val amount: String = "",
    val href: String = "",
)
