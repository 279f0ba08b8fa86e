/*
 * Dispatches one deferred action per run() call: the integer kind picks a branch, and that branch
 * casts target to the type it expects and drives that object. The branches flush and close a
 * socket sink, step a list auto-scroll each animation frame, finish view transitions, tidy up
 * channels, subchannels and transports, refresh table invalidation and notify observers, deliver a
 * pending value, adjust UI widgets, and run a Worker. An instance holds nothing beyond target and
 * kind, so a kind paired with the wrong target fails at the cast with a ClassCastException. Kind 1
 * reposts itself each frame, and kind 12 reads invalidatedTables, which casts the same target.
 */
package app.core

import android.content.Context
import android.database.sqlite.SQLiteException
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.work.Worker
import java.io.IOException
import java.util.logging.Level

/** Runs one of several deferred actions on [target]; [kind] selects which one. */
public class TaskRunnable(public val target: Any, public val kind: Int) : Runnable {

    public override fun run() {
        when (kind) {
            // Writes any buffered bytes, then closes the sink and then the socket in separate try
            // blocks, so a failure in one step goes to the handler and the later closes still run.
            0 -> {
                val sinkTask = target as SocketSink
                try {
                    val sink = sinkTask.sink
                    if (sink != null) {
                        val buffer = sinkTask.buffer
                        val size = buffer.size
                        if (size > 0L) {
                            sink.write(buffer, size)
                        }
                    }
                } catch (e: IOException) {
                    (sinkTask.exceptionHandler as ClientTransport).onException(e)
                }
                try {
                    sinkTask.sink?.close()
                } catch (e: IOException) {
                    (sinkTask.exceptionHandler as ClientTransport).onException(e)
                }
                try {
                    sinkTask.socket?.close()
                } catch (e: IOException) {
                    (sinkTask.exceptionHandler as ClientTransport).onException(e)
                }
            }
            
            1 -> {
                val helper = target as ListScrollHelper
                if (!helper.animating) return
                val scroller = helper.scroller
                // After a reset the scroller restarts at the current time with no stop time set,
                // and deltaTime becomes now, so the first frame measures an elapsed time near
                // zero.
                if (helper.needsReset) {
                    helper.needsReset = false
                    val now = AnimationUtils.currentAnimationTimeMillis()
                    scroller.startTime = now
                    scroller.stopTime = -1L
                    scroller.deltaTime = now
                    scroller.stopValue = 0.5f
                }
                // Stops once the ramp-down period after stopTime has passed, or when the helper
                // reports that animation should end; a stopTime of -1 means no stop was requested.
                if (scroller.stopTime > 0L && AnimationUtils.currentAnimationTimeMillis() > scroller.stopTime + scroller.rampDownDuration || !helper.shouldAnimate()) {
                    helper.animating = false
                    return
                }
                val targetView = helper.targetView
                // Sends one ACTION_CANCEL to the target view so it drops any touch gesture in
                // progress before the list scrolls under it.
                if (helper.needsCancel) {
                    helper.needsCancel = false
                    val cur = SystemClock.uptimeMillis()
                    val event = MotionEvent.obtain(cur, cur, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
                    targetView.onTouchEvent(event)
                    event.recycle()
                }
                // A zero deltaTime means the start step never ran, so there is no previous frame
                // to measure elapsed time from.
                if (scroller.deltaTime == 0L) {
                    throw RuntimeException("Cannot compute scroll delta before calling start()")
                }
                
                val cur = AnimationUtils.currentAnimationTimeMillis()
                val value = scroller.getValueAt(cur)
                val elapsed = cur - scroller.deltaTime
                scroller.deltaTime = cur
                
                // The factor 4v − 4v² is 0 at v=0 and v=1 and peaks at 1 when v=0.5; for example,
                // 16 ms elapsed with v=0.5 and a velocity of 0.5 gives 16 × 1 × 0.5 = 8 pixels.
                val delta = elapsed * ((4.0f * value) + (-4.0f * value * value)) * scroller.targetVelocityY
                // toInt truncates toward zero, so a delta under one pixel scrolls nothing on that
                // frame.
                helper.listView.scrollListBy(delta.toInt())
                targetView.postOnAnimation(this)
            }

            // Ends the view's pending transition in its container before marking the effect
            // complete.
            2 -> {
                val action = target as ViewTransitionEnd
                action.container.endViewTransition(action.view)
                action.effect.complete()
            }
            
            3 -> {
                ViewVisibility.setVisibility(View.INVISIBLE, target as ArrayList<Any?>)
            }

            4 -> {
                (target as DelayedCall).realCall.halfClose()
            }

            5 -> {
                (target as ReadyCallback).listener.onReady()
            }

            6 -> {
                (target as DeferredTask).delegate.process()
            }

            7 -> {
                val it = target as DialogHost
                it.mOnDismissListener.onDismiss(it.mDialog)
            }

            8 -> {
                val view = target as StatefulView
                view.pendingUpdate = null
                view.drawableStateChanged()
            }

            9 -> {
                (target as UiController).update()
            }

            10 -> {
                (target as PendingActionQueue).execPendingActions(true)
            }

            // The subchannel's fields are cleared before shutdown, so it no longer refers to the
            // transport being closed; the !! assumes a pending transport was set when this task
            // was scheduled.
            11 -> {
                val reference = target as TaskReference
                val subchannel = reference.owner as Subchannel
                val transport = subchannel.pendingTransport
                subchannel.shutdownTask = null
                subchannel.pendingTransport = null
                transport!!.shutdown(CallStatus.UNAVAILABLE.withDescription("InternalSubchannel closed transport due to address change"))
            }

            12 -> {
                val tracker = target as TableInvalidationTracker
                // The read lock is held across the check and the read, and it is released in the
                // finally on every path, including the early return.
                val lock = tracker.database.readWriteLock.readLock()
                lock.lock()
                val invalidated: Set<Int> = try {
                    // Returns without notifying when the tracker is not initialized, when no
                    // refresh was pending, or when the writable database is already in a
                    // transaction; compareAndSet also consumes the flag, so concurrent runs
                    // perform one refresh.
                    if (!tracker.ensureInitialization() || !tracker.pendingRefresh.compareAndSet(true, false)
                        || tracker.database.openHelper().writableDatabase().inTransaction()
                    ) {
                        return
                    }
                    val db = tracker.database.openHelper().writableDatabase()
                    // Reading and resetting the flags inside one transaction makes the select and
                    // the cleanup update commit together.
                    db.beginTransaction()
                    try {
                        val tables = invalidatedTables
                        db.setTransactionSuccessful()
                        tables
                    } finally {
                        db.endTransaction()
                    }
                } catch (e: IllegalStateException) {
                    Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e)
                    emptySet()
                } catch (e: SQLiteException) {
                    Log.e("ROOM", "Cannot run invalidation tracker. Is the db closed?", e)
                    emptySet()
                } finally {
                    lock.unlock()
                }
                if (invalidated.isNotEmpty()) {
                    // Observers are notified while the map's lock is held, so the map cannot
                    // change during the iteration.
                    synchronized(tracker.observerMap) {
                        val iterator = tracker.observerMap.iterator()
                        while (iterator.hasNext()) {
                            val entry = iterator.next()
                            entry.value.notifyInvalidated(invalidated)
                        }
                    }
                }
            }

            13 -> {
                val observable = target as ObservableValue
                // Takes the pending value and resets it to NOT_SET under dataLock, so a value
                // posted afterwards is seen as new; updateValue then runs outside the lock.
                val pending = synchronized(observable.dataLock) {
                    val value = observable.pendingData
                    observable.pendingData = ObservableValue.NOT_SET
                    value
                }
                observable.updateValue(pending)
            }

            14 -> {
                val task = target as RefreshTask
                task.view.reload()
            }

            15 -> {
                val task = target as ChannelTask
                val channel = task.channel
                // Every step must run on the channel's synchronization context; an existing
                // refresh timer and its backoff are dropped before the resolver is asked to
                // refresh, and the refresh happens only if the resolver has started.
                channel.syncContext.throwIfNotInThisContext()
                val context = channel.syncContext
                context.throwIfNotInThisContext()
                val refresh = channel.nameResolverRefresh
                if (refresh != null) {
                    refresh.cancel()
                    channel.nameResolverRefresh = null
                    channel.nameResolverBackoff = null
                }
                context.throwIfNotInThisContext()
                if (channel.nameResolverStarted) {
                    channel.nameResolver.refresh()
                }
            }

            16 -> {
                // Removes the call from the pending set; when the set becomes empty, this drops
                // the in-use mark, nulls the set, and reports the shutdown status to the retry
                // registry if the channel is shutting down.
                val pendingCall = target as PendingCall
                val channel = pendingCall.realChannel.channel
                val pendingCalls = channel.pendingCalls
                if (pendingCalls != null) {
                    pendingCalls.remove(pendingCall)
                    if (channel.pendingCalls!!.isEmpty()) {
                        channel.inUseAggregator.updateObjectInUse(channel.pendingCallsInUseObject, false)
                        channel.pendingCalls = null
                        if (channel.shutdown.get()) {
                            channel.retryRegistry.onShutdown(ClientChannel.shutdownStatus)
                        }
                    }
                }
            }

            17 -> {
                val task = target as ShutdownNowTask
                val subchannel = task.subchannel
                // Hands the shutdown-now action to the subchannel's executor instead of running it
                // on this thread.
                subchannel.executor.execute(SubchannelAction(subchannel, ClientChannel.shutdownNowStatus, 0))
            }

            18 -> {
                val state = target as BackoffState
                val expected = state.savedValue
                // Doubles the saved value, e.g. 4 becomes 8; if doubling overflows to a smaller
                // number, max keeps the old value.
                val nextVal = Math.max(expected * 2, expected)
                val backoff = state.backoff
                // compareAndSet succeeds only if nobody changed the value since it was saved, so
                // concurrent runs double it once and only the winner logs.
                if (backoff.value.compareAndSet(expected, nextVal)) {
                    AdaptiveBackoff.log.log(Level.WARNING, "Increased {0} to {1}", arrayOf<Any?>(backoff.name, nextVal))
                }
            }

            19 -> {
                val transport = target as ClientTransport
                // Starts the frame handler on the executor, then lifts the stream limit to
                // Int.MAX_VALUE under the lock and starts the streams that were waiting for a
                // slot.
                transport.executor.execute(transport.frameHandler)
                synchronized(transport.lock) {
                    transport.maxConcurrentStreams = Int.MAX_VALUE
                    transport.startPendingStreams()
                }
            }

            20 -> {
                (target as WorkScheduler).dispatcher.dispatch()
            }

            21 -> {
                val controller = target as StreamController
                if (!controller.finished) {
                    controller.writer.flush()
                }
            }

            22 -> {
                val write = target as PendingWrite
                val controller = write.handle.owner as StreamController
                controller.send(write.payload)
            }

            // Does the same flush as kind 21, but reaches the controller through the handle's
            // owner.
            23 -> {
                val handle = target as ScheduledHandle
                val controller = handle.owner as StreamController
                if (!controller.finished) {
                    controller.writer.flush()
                }
            }

            24 -> {
                val runnable = target as Runnable
                try {
                    runnable.run()
                } catch (e: Exception) {
                    // Exceptions from the wrapped runnable are logged instead of being thrown to
                    // the executing thread; Errors still propagate.
                    MainDispatcher.logFailure(e, "Executor", "Background execution failure.")
                }
            }

            25 -> {
                val searchView = target as SearchView.SearchAutoComplete
                // Shows the keyboard only while a request is still pending, then clears the flag
                // so that request is honored once.
                if (searchView.mHasPendingShowSoftInputRequest) {
                    val imm = searchView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(searchView, 0)
                    searchView.mHasPendingShowSoftInputRequest = false
                }
            }

            26 -> {
                val toolbar = target as Toolbar
                // Does nothing when the toolbar has no menu view or presenter yet.
                val presenter = toolbar.mMenuView?.mPresenter ?: return
                presenter.showOverflowMenu()
            }

            else -> {
                // Any other kind treats target as a Worker; the result, or any Throwable including
                // Errors, completes mFuture, so a failure in doWork never escapes run().
                val worker = target as Worker
                try {
                    val resolvedResult = worker.doWork()
                    worker.mFuture.set(resolvedResult)
                } catch (th: Throwable) {
                    worker.mFuture.setException(th)
                }
            }
        }
    }

    /** Reads the ids of invalidated tables and resets their flags when any were found. */
    public val invalidatedTables: Set<Int>
        get() {
            // Runs inside the transaction opened by kind 12 and collects the first column of each
            // flagged row; the cleanup statement runs only when some rows were found, so an
            // unchanged log causes no write.
            val tracker = target as TableInvalidationTracker
            val builder = mutableSetOf<Int>()
            val query = SqlQuery("SELECT * FROM room_table_modification_log WHERE invalidated = 1;", 15)
            tracker.database.query(query, null).use { cursor ->
                while (cursor.moveToNext()) {
                    builder.add(cursor.getInt(0))
                }
            }
            val changed = builder.toSet()
            if (changed.isNotEmpty()) {
                if (tracker.cleanupStatement == null) throw IllegalStateException("Required value was null.")
                val statement = tracker.cleanupStatement ?: throw IllegalArgumentException("Required value was null.")
                statement.executeUpdateDelete()
            }
            return changed
        }
}
