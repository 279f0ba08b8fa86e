/*
 * Outcome of generating codes: the codes, or an error message.
 */
package com.fenlalin.nativo.firebase

sealed class GenerateCodesResult {
    data class Success(val codes: List<String>) : GenerateCodesResult()
    data class Error(val message: String) : GenerateCodesResult()
}
