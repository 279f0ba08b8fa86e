/*
 * Holds one device's subscription record and answers date questions about it. Every check is
 * relative to a now that defaults to the current clock and can be passed in; lifetime plans and a
 * null expiry never expire.
 */
package com.fenlalin.nativo.models

import java.util.concurrent.TimeUnit

/** The stored subscription of this device. A null expiresAt means no expiry date. */
data class Subscription(
    val userId: String,
    val activationCode: String,
    val type: SubscriptionType,
    val activatedAt: Long,
    val expiresAt: Long?,
    val lastValidation: Long,
    val deviceHash: String,
    val isActive: Boolean
) {
    /** Whole days left before expiry (negative once expired); null for lifetime or no expiry. */
    fun daysRemaining(now: Long = System.currentTimeMillis()): Int? =
        if (type.isLifetime() || expiresAt == null) null
        else TimeUnit.MILLISECONDS.toDays(expiresAt - now).toInt()

    fun isExpired(now: Long = System.currentTimeMillis()): Boolean =
        !type.isLifetime() && expiresAt != null && now > expiresAt

    /** Expired, but for less than [GRACE_PERIOD_MS]. */
    fun isInGracePeriod(now: Long = System.currentTimeMillis()): Boolean =
        isExpired(now) && now <= expiresAt!! + GRACE_PERIOD_MS

    /** Still running, with [RENEWAL_NOTICE_DAYS] days or fewer left. */
    fun needsRenewal(now: Long = System.currentTimeMillis()): Boolean {
        // toDays truncates toward zero. With 7 days 23 hours left, days is 7 and the notice shows;
        // 12 hours past expiry gives 0, but isExpired then returns false here.
        val days = daysRemaining(now) ?: return false
        return !isExpired(now) && days <= RENEWAL_NOTICE_DAYS
    }

    companion object {
        /**
         * Three days in milliseconds, 259,200,000.
         */
        const val GRACE_PERIOD_MS = 3 * 24 * 60 * 60 * 1000L
        const val RENEWAL_NOTICE_DAYS = 7
    }
}
