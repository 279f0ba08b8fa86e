@file:JvmName("AppStringsKt")

package kotlin.text

/** Compares two strings ignoring case, as a hex digest is compared with a stored checksum. */
fun j(text: String, other: String): Boolean = text.equals(other, ignoreCase = true)
