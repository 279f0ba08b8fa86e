/*
 * Provides byte plumbing. Buffer is a queue over one growable array with head and tail indexes.
 * RealBufferedSource refills such a buffer from an upstream Source in chunks of up to 8192 bytes
 * and hands bytes out from it. Reads take bytes off the front, and writes compact or grow the
 * array before appending.
 */
package app.core

import java.io.Closeable
import java.io.EOFException

/** Supplies bytes: [read] moves up to byteCount bytes into [sink], or returns -1 at the end. */
interface Source : Closeable {
    fun read(sink: Buffer, byteCount: Long): Long
}

/** Accepts bytes written in bulk. */
interface ByteSink {
    fun write(source: ByteArray, offset: Int, byteCount: Int)
}

/** Throws unless offset and byteCount select a range inside an array of [size] bytes. */
fun checkOffsetAndCount(size: Int, offset: Int, byteCount: Int) {
    // The bitwise or is negative when either argument is. With size 10, offset 8 and byteCount 3,
    // the check 10 - 8 < 3 holds, so it throws.
    if (offset or byteCount < 0 || offset > size || size - offset < byteCount) {
        throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
    }
}

/** In-memory byte queue: written bytes are appended at the end and read from the front. */
class Buffer : Source, ByteSink {
    /**
     * Unread bytes live in data from head up to tail, with 0 <= head <= tail <= data.size.
     */
    private var data = ByteArray(0)
    private var head = 0
    private var tail = 0

    /** Bytes waiting to be read. */
    val size: Long
        get() = (tail - head).toLong()

    override fun write(source: ByteArray, offset: Int, byteCount: Int) {
        checkOffsetAndCount(source.size, offset, byteCount)
        // When there is no room after tail, unread bytes move to the front: within the same array
        // if its free space suffices, else into a new array of twice the size or the needed size.
        // With size 8, head 6, tail 8 and 4 bytes to write, 2 bytes move to index 0 and writing
        // starts at 2.
        if (data.size - tail < byteCount) {
            val count = tail - head
            val grown = if (data.size - count >= byteCount) data else ByteArray(maxOf(data.size * 2, count + byteCount))
            data.copyInto(grown, 0, head, tail)
            data = grown
            head = 0
            tail = count
        }
        source.copyInto(data, tail, offset, offset + byteCount)
        tail += byteCount
    }

    fun readByte(): Byte {
        if (head == tail) throw EOFException()
        return data[head++]
    }

    /** Reads up to byteCount bytes into sink at offset; returns the count, or -1 when empty. */
    fun read(sink: ByteArray, offset: Int, byteCount: Int): Int {
        checkOffsetAndCount(sink.size, offset, byteCount)
        // A zero-byte read answers 0 even on an empty buffer; -1 only reports emptiness for a real
        // request.
        if (byteCount == 0) return 0
        if (head == tail) return -1
        val count = minOf(byteCount, tail - head)
        data.copyInto(sink, offset, head, head + count)
        head += count
        return count
    }

    override fun read(sink: Buffer, byteCount: Long): Long {
        if (head == tail) return -1L
        val count = minOf(byteCount, size).toInt()
        sink.write(data, head, count)
        head += count
        return count.toLong()
    }

    /** Drops every unread byte. */
    fun clear() {
        head = 0
        tail = 0
    }

    override fun close() {}
}

/** A [Source] read through a [buffer] that is refilled from the upstream [source]. */
class RealBufferedSource(@JvmField val source: Source) : Source {
    @JvmField val buffer = Buffer()
    @JvmField var closed = false

    override fun read(sink: Buffer, byteCount: Long): Long {
        if (closed) throw IllegalStateException("closed")
        // Upstream is read only when the buffer is empty, and a read never hands out more than is
        // buffered.
        if (buffer.size == 0L && source.read(buffer, 8192L) == -1L) return -1L
        return buffer.read(sink, minOf(byteCount, buffer.size))
    }

    override fun close() {
        if (closed) return
        closed = true
        source.close()
        buffer.clear()
    }
}
