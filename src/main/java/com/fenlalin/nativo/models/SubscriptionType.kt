/*
 * Lists the purchasable plans with their Spanish display names and parses stored names back into
 * them.
 */
package com.fenlalin.nativo.models

/** The plans an activation code grants; LIFETIME never expires. */
enum class SubscriptionType(val displayName: String) {
    MONTHLY("Mensual"),
    QUARTERLY("Trimestral"),
    YEARLY("Anual"),
    LIFETIME("De por vida");

    fun isLifetime(): Boolean = this == LIFETIME

    /**
     * fromString compares against the constant name after trimming: " yearly " gives YEARLY, but
     * the display name "Anual" throws.
     */
    companion object {
        /** The type stored under its name, in any letter case; an unknown name throws. */
        fun fromString(value: String): SubscriptionType =
            entries.firstOrNull { it.name.equals(value.trim(), ignoreCase = true) }
                ?: throw IllegalArgumentException("Unknown subscription type: $value")
    }
}
