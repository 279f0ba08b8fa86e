/*
 * Adapts a byte source to java.io.InputStream, with the branch chosen by kind. When kind is 0,
 * source is treated as an in-memory Buffer and read directly; any other value treats it as a
 * RealBufferedSource whose buffer is refilled from its upstream source in 8192-byte chunks
 * whenever it is empty. The casts assume kind matches the actual type, and a mismatch throws
 * ClassCastException.
 */
package app.core

import java.io.IOException
import java.io.InputStream

internal class SourceInputStream(
    private val source: Source,
    private val kind: Int
) : InputStream() {

    override fun available(): Int {
        return when (kind) {
            0 -> {
                // Clamps the Long size to Int, so a buffer of 3,000,000,000 bytes reports
                // Int.MAX_VALUE.
                minOf((source as Buffer).size, Int.MAX_VALUE.toLong()).toInt()
            }
            else -> {
                val real = source as RealBufferedSource
                if (real.closed) throw IOException("closed")
                minOf(real.buffer.size, Int.MAX_VALUE.toLong()).toInt()
            }
        }
    }

    override fun close() {
        when (kind) {
            // Closing a plain Buffer does nothing, so it can still be read afterwards.
            0 -> Unit
            else -> (source as RealBufferedSource).close()
        }
    }

    override fun read(): Int {
        return when (kind) {
            0 -> {
                val buffer = source as Buffer
                if (buffer.size > 0L) {
                    // Masking maps a signed byte to 0..255, so byte -1 returns 255 and cannot be
                    // mistaken for end-of-stream.
                    buffer.readByte().toInt() and 255
                } else {
                    -1
                }
            }
            else -> {
                val real = source as RealBufferedSource
                if (real.closed) throw IOException("closed")
                if (real.buffer.size == 0L) {
                    val read = real.source.read(real.buffer, 8192L)
                    if (read == -1L) return -1
                }
                real.buffer.readByte().toInt() and 255
            }
        }
    }

    override fun read(sink: ByteArray, offset: Int, byteCount: Int): Int {
        return when (kind) {
            0 -> {
                val buffer = source as Buffer
                buffer.read(sink, offset, byteCount)
            }
            else -> {
                val real = source as RealBufferedSource
                if (real.closed) throw IOException("closed")
                // Invalid bounds are rejected before any upstream read is attempted.
                checkOffsetAndCount(sink.size, offset, byteCount)
                if (real.buffer.size == 0L) {
                    val read = real.source.read(real.buffer, 8192L)
                    if (read == -1L) return -1
                }
                // This returns at most what is buffered, which can be fewer than byteCount even
                // before the stream ends.
                real.buffer.read(sink, offset, byteCount)
            }
        }
    }

    override fun toString(): String {
        return "$source.inputStream()"
    }
}
