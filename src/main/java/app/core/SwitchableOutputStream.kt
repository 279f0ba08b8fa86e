/*
 * Adapts a ByteSink (mode 0) or a FileOutputStream (mode 1) to OutputStream, with the mode fixed
 * by the chosen constructor. In mode 0 every write ends in the sink's ranged write, while flush
 * and close fall back to OutputStream's defaults, which do nothing.
 */
package app.core

import java.io.FileOutputStream
import java.io.OutputStream

internal class SwitchableOutputStream private constructor(private val mode: Int, private val stream: Any) : OutputStream() {
    constructor(sink: ByteSink) : this(0, sink)
    constructor(fileOutputStream: FileOutputStream) : this(1, fileOutputStream)
    
    override fun write(b: Int) {
        when(mode) {
            // Only the low eight bits are kept, so 0x141 is written as 0x41.
            0 -> write(byteArrayOf(b.toByte()), 0, 1)
            else -> (stream as FileOutputStream).write(b)
        }
    }

    override fun write(b: ByteArray) {
        when(mode) {
            0 -> super.write(b)
            else -> (stream as FileOutputStream).write(b)
        }
    }

    override fun write(bytes: ByteArray, offset: Int, length: Int) {
        when(mode) {
            0 -> (stream as ByteSink).write(bytes, offset, length)
            else -> (stream as FileOutputStream).write(bytes, offset, length)
        }
    }

    override fun close() {
        if (mode == 1) {
            return // The wrapped FileOutputStream is left open
        } else {
            super.close()
        }
    }
    
    private fun clearState() {}

    override fun flush() {
        when(mode) {
            0 -> super.flush()
            else -> (stream as FileOutputStream).flush()
        }
    }
}
