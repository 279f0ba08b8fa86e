/*
 * Tests three tasks run through TaskRunnable: a socket sink that flushes and then closes, a table
 * invalidation tracker that reports changed tables to observers, and an adaptive backoff that
 * doubles a stored value. Each task is run twice, or under two conditions, to check that the
 * second run or the failure path changes nothing further.
 */
package app.core

import android.database.sqlite.SQLiteDatabase
import java.io.IOException
import java.net.Socket
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskRunnableTest {
    /**
     * Moves written bytes into its own Buffer and can throw on close, so both close outcomes can
     * be checked.
     */
    private class RecordingSink(val failClose: Boolean) : SocketSink.Sink {
        val written = Buffer()
        var closed = false
        override fun write(source: Buffer, byteCount: Long) {
            source.read(written, byteCount)
        }
        override fun close() {
            closed = true
            if (failClose) throw IOException("close failed")
        }
    }

    @Test
    fun socketSinkFlushesBufferAndClosesSinkAndSocketEvenWhenSinkCloseFails() {
        for (failClose in listOf(false, true)) {
            // The executor runs tasks on the calling thread, so all work has finished when run()
            // returns.
            val transport = ClientTransport(Executor { it.run() }, Runnable {})
            val sink = RecordingSink(failClose)
            val socket = Socket()
            val task = SocketSink(sink, socket, transport)
            task.buffer.write("abc".toByteArray(), 0, 3)
            TaskRunnable(task, 0).run()
            assertEquals(0L, task.buffer.size)
            val out = ByteArray(3)
            sink.written.read(out, 0, 3)
            assertEquals("abc", String(out))
            assertTrue(sink.closed && socket.isClosed)
            // A failed sink close leaves a shutdown status on the transport, while a clean close
            // leaves it null.
            assertEquals(failClose, transport.shutdownStatus != null)
        }
    }

    @Test
    fun invalidationRefreshTellsObserversOnceAndResetsFlags() {
        val db = SQLiteDatabase.create(null)
        val tracker = TableInvalidationTracker(TableInvalidationTracker.Database(db))
        // Creates the tracker's modification log table, which the inserts below write into.
        assertTrue(tracker.ensureInitialization())
        // Each row is a table id with an invalidated flag, so tables 1 and 3 are marked.
        for ((id, flag) in listOf(1 to 1, 2 to 0, 3 to 1)) {
            db.execSQL("INSERT INTO room_table_modification_log VALUES (?, ?)", arrayOf<Any>(id, flag))
        }
        val seen = ArrayList<Set<Int>>()
        // The observer watches tables 1 and 2, so of the marked tables 1 and 3 it sees only 1.
        tracker.observerMap["o"] = ObserverEntry(setOf(1, 2)) { seen.add(it) }
        tracker.pendingRefresh.set(true)
        TaskRunnable(tracker, 12).run()
        // The first run consumes pendingRefresh, so the second run reports nothing.
        TaskRunnable(tracker, 12).run()
        assertEquals(listOf(setOf(1)), seen)
        db.rawQuery("SELECT COUNT(*) FROM room_table_modification_log WHERE invalidated = 1", null).use {
            it.moveToFirst()
            // The refresh clears every flag, including the one for table 3, which no observer
            // watched.
            assertEquals(0, it.getInt(0))
        }
        db.close()
    }

    @Test
    fun backoffDoublesSavedValueOnlyIfUnchanged() {
        val backoff = AdaptiveBackoff("window", 8)
        // The expected value 8 matches the stored one, so the stored value doubles to 16.
        TaskRunnable(BackoffState(backoff, 8), 18).run()
        assertEquals(16, backoff.value.get())
        // The stored value is now 16, which no longer matches the expected 8, so it stays
        // unchanged.
        TaskRunnable(BackoffState(backoff, 8), 18).run()
        assertEquals(16, backoff.value.get())
    }
}
