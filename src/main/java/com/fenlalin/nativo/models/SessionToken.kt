/*
 * Tracks a six-hour session window separate from the subscription end time; create starts a token
 * and renew slides its window forward, both from the current clock, while subscriptionExpiresAt is
 * carried over unchanged.
 */
package com.fenlalin.nativo.models

/**
 * Session token for re-validation.
 * Token lifetime: 6 hours
 */
data class SessionToken(
    val issuedAt: Long,
    val expiresAt: Long,
    val lastValidatedAt: Long,
    val subscriptionExpiresAt: Long
) {
    companion object {
        /**
         * 6 × 3,600,000 ms = 21,600,000 ms.
         */
        const val TOKEN_LIFETIME_MS = 6 * 60 * 60 * 1000L // 6 hours

        fun create(subscriptionExpiresAt: Long): SessionToken {
            val now = System.currentTimeMillis()
            return SessionToken(
                issuedAt = now,
                expiresAt = now + TOKEN_LIFETIME_MS,
                lastValidatedAt = now,
                subscriptionExpiresAt = subscriptionExpiresAt
            )
        }
    }

    /**
     * Strictly after expiresAt, so at the exact expiry millisecond the token still counts as live.
     */
    fun isExpired(): Boolean = System.currentTimeMillis() > expiresAt

    /**
     * Integer division truncates, so 5 h 59 min since validation yields 5.
     */
    fun hoursSinceValidation(): Long =
        (System.currentTimeMillis() - lastValidatedAt) / (60 * 60 * 1000)

    fun renew(): SessionToken {
        val now = System.currentTimeMillis()
        return copy(
            issuedAt = now,
            expiresAt = now + TOKEN_LIFETIME_MS,
            lastValidatedAt = now
        )
    }
}
