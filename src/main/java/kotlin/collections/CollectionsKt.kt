@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_RECEIVER_TYPE")
@file:JvmName("AppCollectionsKt")

package kotlin.collections

import androidx.compose.runtime.external.kotlinx.collections.immutable.PersistentSet
import java.util.TreeSet
import kotlin.sequences.Sequence

// A "mask" parameter is a default-argument bit mask: a set bit selects that parameter's default value.

fun MutableCollection<Any?>.a(elements: Iterable<Any?>) {
    addAll(elements)
}
fun MutableCollection<Any?>.c(elements: Array<Any?>) {
    addAll(elements)
}

fun MutableCollection<Any?>.b(elements: Sequence<Any?>) {
    addAll(elements)
}

fun List<Any?>.d(toIndex: Int, comparison: (Any?) -> Int): Int =
    binarySearch(0, toIndex, comparison)

fun <T> List<T>.f(
    comparison: (T) -> Int,
): Int = binarySearch(comparison = comparison)

fun <T: Comparable<T>> List<T>.e(key: T) = binarySearch(key)
fun Iterable<Any?>.g(): Int = collectionSizeOrDefault(10)
fun List<Any?>.h(): List<Any?> = dropLast(1)

fun Iterable<Any?>.i(
    buffer: StringBuilder,
    separator: String,
    transform: ((Any?) -> CharSequence)?,
    mask: Int,
) : Appendable = joinTo(
    buffer,
    separator = if ((mask and 2) != 0) ", " else separator,
    limit = if ((mask and 16) != 0) -1 else 0,
    transform = if ((mask and 64) != 0) null else transform,
)

fun Iterable<Any?>.j(
    separator: String,
    prefix: String,
    postfix: String,
    transform: ((Any?) -> CharSequence)?,
    mask: Int,
): String = joinToString(
    separator = if ((mask and 1) != 0) ", " else separator,
    prefix = if ((mask and 2) != 0) "" else prefix,
    postfix = if ((mask and 4) != 0) "" else postfix,
    limit = if ((mask and 8) != 0) -1 else 0,
    transform = if ((mask and 32) != 0) null else transform,
)
fun <T: Comparable<T>> ArrayList<T>.k(): T? =
    minOrNull()

fun MutableCollection<Any?>.l(elements: Iterable<Any?>) {
    removeAll(elements)
}
fun MutableCollection<Any?>.n(elements: Array<Any?>) {
    removeAll(elements)
}

fun <T> MutableCollection<T>.m(elements: Sequence<T>) {
    removeAll(elements)
}

fun MutableList<Any?>.o(predicate: (Any?) -> Boolean) {
    removeAll(predicate)
}
fun PersistentSet.Builder<Any?>.p(elements: Iterable<Any?>) {
    retainAll(elements)
}

fun q(n: Int, list: List<Any?>): List<Any?> = list.take(n)

fun ArrayList<Byte>.r(): ByteArray = toByteArray()

fun ArrayList<Long>.s(): LongArray = toLongArray()

fun List<Any?>.t(): List<List<Any?>> =
    windowed(20, 20, true)

fun TreeSet<Any?>.u(transform: (List<Any?>) -> Any?) {
    windowed(2, transform = transform)
}

infix fun Iterable<Any?>.v(other: ArrayList<Any?>): List<Pair<Any?, Any?>> =
    zip(other)
