/*
 * Checks, normalizes and generates activation codes made of four hyphen-separated groups of four
 * characters; generated codes get their hyphens from formatCode.
 */
package com.fenlalin.nativo.models

object ActivationCodeValidator {
    /**
     * Accepts any uppercase letter or digit, which is a wider set than ALLOWED_CHARS used for
     * generation.
     */
    private val CODE_REGEX = Regex("^[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}$")
    private val ALLOWED_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" // No I,O,0,1

    // Format: AAAA-BBBB-CCCC-DDDD (16 chars + 3 hyphens)
    fun isValidFormat(code: String): Boolean = code.uppercase().matches(CODE_REGEX)

    /**
     * Hyphens are stripped first, so input with or without them works; any other length than 16
     * throws IllegalArgumentException.
     */
    fun formatCode(code: String): String {
        val clean = code.replace("-", "").uppercase()
        require(clean.length == 16) { "Code must be 16 characters" }
        return "${clean.substring(0, 4)}-${clean.substring(4, 8)}-${clean.substring(8, 12)}-${clean.substring(12, 16)}"
    }

    // Generate a random mock code in the valid format
    fun generateMockCode(): String {
        val chars = (1..16).map { ALLOWED_CHARS.random() }.joinToString("")
        return formatCode(chars)
    }
}
