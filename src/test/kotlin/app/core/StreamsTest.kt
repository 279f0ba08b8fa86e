/*
 * Tests byte streams built on the in-memory Buffer. SwitchableOutputStream is checked writing into
 * a Buffer and straight through to a file. SourceInputStream is checked reading a Buffer directly
 * and reading through a RealBufferedSource that refills from upstream, including its end-of-stream
 * and after-close behaviour.
 */
package app.core

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class StreamsTest {

    @Test
    fun bytesWrittenToABufferSinkReadBackDirectly() {
        val buffer = Buffer()
        SwitchableOutputStream(buffer).use {
            // write(int) keeps only the low byte, and it reads back as 255 because
            // InputStream.read returns values from 0 to 255.
            it.write(0xFF)
            it.write(byteArrayOf(1, 2, 3))
        }
        val input = SourceInputStream(buffer, 0)
        assertEquals(4, input.available())
        assertEquals(255, input.read())
        val bytes = ByteArray(8)
        // Up to 6 bytes are asked for at offset 2, but only 3 remain, so 3 is returned.
        assertEquals(3, input.read(bytes, 2, 6))
        assertArrayEquals(byteArrayOf(1, 2, 3), bytes.copyOfRange(2, 5))
        assertEquals(-1, input.read())
        // An empty source reports end of stream as -1 for both forms of read.
        assertEquals(-1, input.read(bytes, 0, 8))
    }

    @Test
    fun bufferedSourceRefillsFromUpstreamAndFailsOnceClosed() {
        val upstream = Buffer()
        // Reading 20000 bytes in 3000-byte chunks needs several refills and ends with a short read
        // of 2000.
        val data = ByteArray(20000) { it.toByte() }
        upstream.write(data, 0, data.size)
        val input = SourceInputStream(RealBufferedSource(upstream), 1)
        val out = java.io.ByteArrayOutputStream()
        val chunk = ByteArray(3000)
        while (true) {
            val n = input.read(chunk, 0, chunk.size)
            if (n == -1) break
            out.write(chunk, 0, n)
        }
        assertArrayEquals(data, out.toByteArray())
        input.close()
        // After close, read throws IOException instead of returning -1.
        assertEquals(true, runCatching { input.read() }.exceptionOrNull() is IOException)
    }

    @Test
    fun fileModeWritesThroughAndLeavesTheFileOpen() {
        val file = File.createTempFile("switchable", ".bin")
        FileOutputStream(file).use { fos ->
            val stream = SwitchableOutputStream(fos)
            stream.write(byteArrayOf(9, 8))
            stream.write(7)
            // Closing the switchable stream leaves fos open, so the later write of 6 still reaches
            // the file.
            stream.close()
            fos.write(6)
        }
        assertArrayEquals(byteArrayOf(9, 8, 7, 6), file.readBytes())
        file.delete()
    }
}
