/*
 * Update state chosen by checkForUpdate from current, minimum and latest versions.
 */
package com.fenlalin.nativo.firebase

enum class UpdateStatus {
    UP_TO_DATE,
    AVAILABLE,
    REQUIRED
}
