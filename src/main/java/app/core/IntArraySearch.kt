package app.core

// Index of the entry whose offset equals offset + 1, or the insertion point when there is none.
fun LineMap.binarySearchIndex(offset: Int): Int {
    val offsets = lineStarts
    val target = offset + 1
    var lo = 0
    var hi = lineStarts.size - 1
    while (lo <= hi) {
        // ushr keeps the midpoint non-negative even if lo + hi overflows.
        val mid = (lo + hi) ushr 1
        val midVal = offsets[mid]
        if (midVal < target) {
            lo = mid + 1
        } else if (midVal > target) {
            hi = mid - 1
        } else {
            lo = mid
            break
        }
    }
    // With offsets [0,5,9], offset 4 returns 1 and offset 6 returns 2.
    return lo
}
