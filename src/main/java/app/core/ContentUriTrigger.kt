/*
 * Holds a content URI trigger whose equality and hash use both uri and forDescendants, so two
 * triggers match only when both fields are equal.
 */
package app.core

import android.net.Uri

/**
 * Datos para un disparador URI observado.
 */
class ContentUriTrigger(val forDescendants: Boolean, val uri: Uri) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class check, so a subclass instance never equals this one.
        if (javaClass != other?.javaClass) return false

        other as ContentUriTrigger

        if (uri != other.uri) return false
        if (forDescendants != other.forDescendants) return false

        return true
    }

    override fun hashCode(): Int {
        var result = uri.hashCode()
        result = 31 * result + forDescendants.hashCode()
        return result
    }
}
