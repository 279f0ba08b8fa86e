package app.core

import kotlin.sequences.SequenceScope

/**
 * 8-slot group iterator with per-byte empty marker (MSBit set → empty slot).
 * Walks [masks] words and yields the slots whose byte lane is full.
 */
internal class SlotSequenceBuilder(source: MutableObjectHashSet) {
    private val source: ObjectHashSet = source

    suspend fun SequenceScope<Any?>.emitSlots() {
        val slots = source.slots
        val masks = source.controlBytes
        // Fewer than two mask words means no group to scan, so nothing is yielded.
        val limit = masks.size - 2
        if (limit < 0) return
        var group = 0
        while (true) {
            var word = masks[group]
            // The constant is the high bit of every byte; the test is true unless all eight lanes
            // are marked empty or deleted.
            if (word.inv().shl(7) and word and -0x7f7f7f7f7f7f7f80L != -0x7f7f7f7f7f7f7f80L) {
                // 8 for every group before limit; 7 for the last group, where group minus limit is
                // zero.
                val lanes = 8 - ((group - limit).inv() ushr 31)
                for (lane in 0 until lanes) {
                    // MSBit in each byte mask indicates an empty or deleted slot
                    if ((word and 0xFFL) < 0x80L) yield(slots[(group shl 3) + lane])
                    word = word shr 8
                }
                // Only the last group has fewer than eight lanes, so scanning stops after it.
                if (lanes != 8) break
            }
            if (group == limit) break
            group++
        }
    }
}
