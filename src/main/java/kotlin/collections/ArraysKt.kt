@file:JvmName("AppArraysKt")

package kotlin.collections

// A "mask" parameter is a default-argument bit mask: a set bit selects that parameter's default value.

fun FloatArray.a(element: Float): Int = binarySearch(element)

fun g(source: ByteArray, destination: ByteArray, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, 0, startIndex, endIndex)
}

fun h(source: FloatArray, endIndex: Int, destination: FloatArray, mask: Int): FloatArray =
    source.copyInto(destination, 0, 0, if ((mask and 8) != 0) source.size else endIndex)

fun i(source: IntArray, destination: IntArray, destinationOffset: Int, endIndex: Int, mask: Int): IntArray =
    source.copyInto(
        destination,
        if ((mask and 2) != 0) 0 else destinationOffset,
        0,
        if ((mask and 8) != 0) source.size else endIndex,
    )

fun j(source: Array<Any?>, destinationOffset: Int, destination: Array<Any?>, endIndex: Int, mask: Int): Array<Any?> =
    source.copyInto(
        destination,
        if ((mask and 2) != 0) 0 else destinationOffset,
        0,
        if ((mask and 8) != 0) source.size else endIndex,
    )

fun b(
    source: CharArray,
    destination: CharArray,
    destinationOffset: Int,
    startIndex: Int,
    endIndex: Int,
) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun c(
    source: FloatArray,
    destination: FloatArray,
    destinationOffset: Int,
    startIndex: Int,
    endIndex: Int,
) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun d(
    source: IntArray,
    destination: IntArray,
    destinationOffset: Int,
    startIndex: Int,
    endIndex: Int,
) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun e(
    source: LongArray,
    destination: LongArray,
    destinationOffset: Int,
    startIndex: Int,
    endIndex: Int,
) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun f(
    source: ShortArray,
    destination: ShortArray,
    destinationOffset: Int,
    startIndex: Int,
    endIndex: Int,
) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun k(array: FloatArray) {
    array.fill(0.0f)
}
fun l(array: IntArray, element: Int, toIndex: Int, mask: Int) {
    array.fill(element, 0, if ((mask and 4) != 0) array.size else toIndex)
}

fun m(array: LongArray) {
    array.fill(-9187201950435737472L)
}
fun n(array: Array<Any?>, element: Any?) {
    array.fill(element, 0, array.size)
}

fun o(array: IntArray): Int? = array.getOrNull(0)
fun x(array: IntArray, toIndex: Int) {
    array.sort(0, toIndex)
}

fun p(array: Array<Any?>, buffer: StringBuilder, transform: ((Any?) -> CharSequence)?) {
    array.joinTo(buffer, prefix = "<", postfix = ">", transform = transform)
}

fun q(
    bytes: ByteArray,
    transform: ((Byte) -> CharSequence)
): String =
    bytes.joinToString(separator = "", transform = transform)

fun r(doubles: DoubleArray): String =
    doubles.joinToString(separator = ",", prefix = "[", postfix = "]")

fun s(floats: FloatArray): String =
    floats.joinToString(separator = ",", prefix = "[", postfix = "]")

fun t(ints: IntArray): String =
    ints.joinToString(separator = ",", prefix = "[", postfix = "]")

fun u(longs: LongArray): String =
    longs.joinToString(separator = ",", prefix = "[", postfix = "]")

fun v(
    objects: Array<Any?>,
    separator: String,
    prefix: String,
    postfix: String,
    mask: Int,
): String = objects.joinToString(
    separator = if ((mask and 1) != 0) ", " else separator,
    prefix = if ((mask and 2) != 0) "" else prefix,
    postfix = if ((mask and 4) != 0) "" else postfix,
    limit = if ((mask and 8) != 0) -1 else 0,
)

fun w(shorts: ShortArray): String =
    shorts.joinToString(separator = ",", prefix = "[", postfix = "]")

fun y(array: Array<Any?>, comparator: Comparator<Any?>, toIndex: Int) {
    array.sortWith(comparator, 0, toIndex)
}

fun Array<Any?>.z(comparator: Comparator<Any?>): List<Any?> =
    this.sortedWith(comparator)
