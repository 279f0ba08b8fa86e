/*
 * Finds and reads an emoji font behind a content URI. EmojiFontLoader checks whether the URI
 * opens, and holds the callback that cleanUp clears under its lock. TypefaceImplHolder builds a
 * Typeface from the first FontInfo, FileMapper maps the whole file read-only, and MetadataParser
 * walks that buffer's OpenType table directory to slice out the emoji metadata. A failure to open
 * gives null or result code 1 rather than an exception, while a malformed font, or one without the
 * metadata, makes parse throw IOException.
 */
package app.core

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

/**
 * Loads the emoji font at [fontUri] (RunnableDispatcher kind 13) and hands its metadata to
 * [loaderCallback].
 */
class EmojiFontLoader(@JvmField val context: Context, private val fontUri: Uri, callback: LoaderCallback?) {
    @JvmField
    val lock = Any()

    @JvmField
    var loaderCallback: LoaderCallback? = callback

    /** Looks the font up: result code 0 if it can be opened, 1 if not found. */
    fun fetchFontInfo(): FontInfo {
        val code = try {
            // The descriptor is opened only to prove access and use closes it at once; a null
            // descriptor from the resolver also counts as not found.
            context.contentResolver.openFileDescriptor(fontUri, "r")?.use { 0 } ?: 1
        } catch (e: IOException) {
            1
        }
        return FontInfo(fontUri, code)
    }

    /** Ends loading: the callback is dropped, so it is told at most once. */
    fun cleanUp() {
        synchronized(lock) {
            loaderCallback = null
        }
    }

    abstract class LoaderCallback {
        abstract fun onLoaded(metadata: EmojiMetadata)

        abstract fun onFailed(throwable: Throwable?)
    }

    class FontInfo(@JvmField val uri: Uri, @JvmField val resultCode: Int)
}

/** A loaded emoji font: its [typeface] and its emoji metadata table. */
class EmojiMetadata(@JvmField val typeface: Typeface, @JvmField val metadata: ByteBuffer)

object TypefaceImplHolder {
    @JvmField
    val impl = Impl()

    class Impl {
        /** The typeface of the first font; null if it cannot be read. */
        fun createFromFontInfo(context: Context, fonts: Array<EmojiFontLoader.FontInfo>, style: Int): Typeface? {
            val font = fonts.firstOrNull() ?: return null
            return try {
                context.contentResolver.openFileDescriptor(font.uri, "r")?.use { pfd ->
                    Typeface.Builder(pfd.fileDescriptor).build()
                }
            } catch (e: Exception) {
                // Any exception, not only IOException, yields null, so callers see an unreadable
                // file the same way as a missing typeface.
                null
            }
        }
    }
}

object FileMapper {
    /** Maps the file behind [uri] read-only into memory; null if it cannot be opened. */
    @JvmStatic
    fun mapFile(context: Context, uri: Uri): MappedByteBuffer? {
        return try {
            context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                FileInputStream(pfd.fileDescriptor).use { input ->
                    val channel = input.channel
                    // The mapping stays valid after use closes the stream and the descriptor,
                    // because a mapped buffer does not depend on its channel once it is created.
                    channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size())
                }
            }
        } catch (e: IOException) {
            null
        }
    }
}

/** Reads the emoji metadata ('Emji' entry of the 'meta' table) out of an OpenType font file. */
object MetadataParser {
    private const val META_TAG = 0x6d657461 // "meta"
    private const val EMOJI_TAG = 0x456d6a69 // "Emji"

    @JvmStatic
    @Throws(IOException::class)
    fun parse(font: ByteBuffer): ByteBuffer {
        try {
            // Offsets follow the OpenType layout. numTables is an unsigned 16-bit value at byte 4,
            // and each 16-byte table record follows the 12-byte header, with the table's offset at
            // record + 8.
            val numTables = font.getShort(4).toInt() and 0xffff
            for (i in 0 until numTables) {
                // Example: the third record (i = 2) starts at 12 + 32 = 44.
                val record = 12 + 16 * i
                if (font.getInt(record) != META_TAG) continue
                val meta = font.getInt(record + 8)
                // Inside the meta table, the count of data maps sits at offset 12 and the 12-byte
                // maps start at 16. Each map holds a tag, an offset from the table start and a
                // length.
                val mapCount = font.getInt(meta + 12)
                for (j in 0 until mapCount) {
                    val map = meta + 16 + 12 * j
                    if (font.getInt(map) == EMOJI_TAG) {
                        val start = meta + font.getInt(map + 4)
                        val length = font.getInt(map + 8)
                        // duplicate shares the font's bytes but has its own position and limit, so
                        // the caller's buffer is left as it was; the slice is a view, not a copy.
                        val data = font.duplicate()
                        data.position(start)
                        data.limit(start + length)
                        return data.slice()
                    }
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            throw IOException("Malformed font file", e)
        } catch (e: IllegalArgumentException) {
            throw IOException("Malformed font file", e)
        }
        // Reached when the font has no meta table, or its meta table has no Emji map.
        throw IOException("Cannot read metadata.")
    }
}
