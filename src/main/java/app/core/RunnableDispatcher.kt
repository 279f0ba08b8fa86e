package app.core

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Trace
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.compose.material.ripple.RippleHostView
import androidx.compose.ui.contentcapture.AndroidContentCaptureManager
import androidx.compose.ui.platform.AndroidComposeView
import androidx.compose.ui.platform.AndroidComposeViewAccessibilityDelegateCompat
import androidx.compose.ui.text.input.TextInputServiceAndroid
import androidx.compose.ui.viewinterop.AndroidViewHolder
import androidx.work.CoroutineWorker
import androidx.work.impl.workers.ConstraintTrackingWorker

import com.fenlalin.nativo.OverlayService
import com.fenlalin.nativo.UberAccessibilityService
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.core.TransactionRunner
import com.google.firebase.firestore.local.IndexBackfiller
import com.google.firebase.firestore.local.LruGarbageCollector
import com.google.firebase.firestore.local.SQLiteOverlayMigrationManager
import com.google.firebase.firestore.util.AsyncQueue
import com.google.firebase.firestore.util.Util
import com.google.firebase.installations.FirebaseInstallations

import java.nio.MappedByteBuffer
import kotlinx.coroutines.Job

// Runs one of several deferred actions on [target], chosen by [kind].
class RunnableDispatcher(@JvmField val target: Any, @JvmField val kind: Int) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Each kind expects a fixed type of target; a mismatched target throws ClassCastException.
        when (kind) {
            0 -> (target as ListenerRegistration).remove()
            1 -> AndroidComposeView.redraw(target as AndroidComposeView)
            2 -> AndroidComposeViewAccessibilityDelegateCompat.checkForSemanticsChanges(target as AndroidComposeViewAccessibilityDelegateCompat)
            3 -> AndroidContentCaptureManager.checkForContentCaptureChanges(target as AndroidContentCaptureManager)
            4 -> AndroidViewHolder.runUpdate(target as Function0<Unit>)
            5 -> AsyncQueue.panic(target as Throwable)
            6 -> AsyncQueue.DelayedTask.handleDelayElapsed(target as AsyncQueue.DelayedTask)
            7 -> {
                val holder = target as PendingRunnableHolder
                // The pending runnable is cleared only after it returns; if it throws, it stays
                // set.
                val pending = holder.pendingRunnable
                if (pending != null) {
                    pending.run()
                    holder.pendingRunnable = null
                }
            }
            8 -> DeferredAction.perform(target as DeferredAction)
            9 -> {
                val worker = target as ConstraintTrackingWorker
                // Se já foi cancelado, não inicia a verificação de constraints
                if (worker.future.value is CancellationMarker) return
                val workerClassName = worker.workerParams.inputData.keyValueMap.get("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME") as? String
                val logger = WorkLogger.get()
                // A null or empty class name fails the work without creating a delegate.
                if (workerClassName.isNullOrEmpty()) {
                    logger.error(ConstraintWorkerLog.TAG, "No worker to delegate to.")
                    worker.future.set(FailureResult())
                } else {
                    worker.delegate = WorkerCreator.createWorker(worker.applicationContext, workerClassName, worker.workerParameters)
                    val delegate = worker.delegate
                    // A delegate that cannot be created fails the work.
                    if (delegate == null) {
                        worker.future.set(FailureResult())
                    } else {
                        val workManagerImpl = WorkManagerProvider.getInstance(worker.applicationContext)
                        val workSpecDao = workManagerImpl.database.workSpecDao()
                        val workSpec = workSpecDao.getWorkSpec(worker.workerParams.id.toString())

                        // A missing work spec for this id fails the work.
                        if (workSpec == null) {
                            worker.future.set(FailureResult())
                        } else {
                            val constraintsTrackerWrapper = ConstraintTrackerWrapper(workManagerImpl.networkStateTracker)
                            val job = ConstraintJobs.listen(
                                constraintsTrackerWrapper,
                                workSpec,
                                workManagerImpl.workTaskExecutor.taskCoroutineDispatcher,
                                worker
                            )

                            // Registered before the constraint check so the listening job is
                            // cancelled once the result is set, including when retry is set just
                            // below.
                            worker.future.addListener(RunnableDispatcher(job, 10), InlineExecutor(1))

                            // Unmet constraints at this point give a retry result; the delegate is
                            // never started.
                            if (!constraintsTrackerWrapper.areAllConstraintsMet(workSpec)) {
                                worker.future.set(RetryResult())
                            } else {
                                try {
                                    val startFuture = delegate.startWork()
                                    startFuture.addListener(DispatchRunnable(6, worker, startFuture), worker.workerParams.backgroundExecutor)
                                } catch (th: Throwable) {
                                    // If startWork throws, the outcome is chosen under worker.lock: retry
                                    // when worker.areConstraintsUnmet is set, failure otherwise.
                                    synchronized(worker.lock) {
                                        if (worker.areConstraintsUnmet) {
                                            worker.future.set(RetryResult())
                                        } else {
                                            worker.future.set(FailureResult())
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            10 -> (target as Job).cancel(null)
            11 -> {
                val worker = target as CoroutineWorker
                // Cancels worker.job only when worker.future already holds a cancellation marker;
                // otherwise nothing happens.
                if (worker.future.value is CancellationMarker) {
                    worker.job.cancel(null)
                }
            }
            12 -> FirebaseInstallations.registerInstallation(target as FirebaseInstallations)
            13 -> loadEmojiFont()
            14 -> IndexBackfiller.Scheduler.runBackfill(target as IndexBackfiller.Scheduler)
            15 -> LruGarbageCollector.GCScheduler.runCollection(target as LruGarbageCollector.GCScheduler)
            16 -> {
                val overlayService = target as OverlayService
                if (!overlayService.widgetHidden) {
                    val prefs = overlayService.getSharedPreferences("fenlalin_config", Context.MODE_PRIVATE)
                    val savedSide = prefs.getString("widget_side", "right")
                    val freeMove = prefs.getBoolean("free_movement", false)
                    val params = overlayService.layoutParams
                    val gravity = params?.gravity ?: (Gravity.TOP or Gravity.END)
                    // Scales peekWidthDp by density and truncates, for example 12 at density 2.75
                    // gives 33 px.
                    val peekPx = (overlayService.peekWidthDp * overlayService.resources.displayMetrics.density).toInt()
                    val largura = overlayService.overlayView?.width ?: 200
                    val screenW = overlayService.resources.displayMetrics.widthPixels

                    // Se o gravity ainda é END (nunca foi convertido), converter para START para usar X positivo
                    if ((gravity and Gravity.END) == Gravity.END) {
                        // Worked example: a screen 1080 wide, a view 200 wide and an x of 0 give
                        // an absolute x of 880. After this the gravity is START, so the conversion
                        // runs once.
                        val absoluteX = screenW - largura + (params?.x ?: 0)
                        params?.gravity = Gravity.TOP or Gravity.START
                        params?.x = absoluteX
                        try {
                            // A failed update is only logged; params already hold the new x, and
                            // dockedX below reads it anyway.
                            overlayService.windowManager?.updateViewLayout(overlayService.overlayView, params)
                        } catch (e: Exception) {
                            LogUtil.logError("Error converting gravity: ", e.message, "Fenlalin")
                        }
                    }

                    overlayService.dockedX = params?.x ?: 0

                    // Em FREE_MOVEMENT prioriza posição atual; em FIXED usa config salva
                    val goRight = if (freeMove) overlayService.dockedX >= screenW / 2 else (savedSide == "right")
                    // Leaves peekPx of the view on screen. Worked example: a peekPx of 33 gives
                    // 1080 - 33 = 1047 on the right, or -200 + 33 = -167 on the left.
                    overlayService.animateToX(
                        if (goRight) screenW - peekPx else -largura + peekPx,
                        overlayService.animationDurationMs
                    )
                    // Set without waiting for the animation, so a repeated run while hidden does
                    // nothing.
                    overlayService.widgetHidden = true
                }
            }
            17 -> {
                val owner = target as AppLifecycleOwner
                val resumedCount = owner.resumedCounter
                val registry = owner.registry

                // Pause is sent only when nothing is resumed.
                if (resumedCount == 0) {
                    owner.pauseSent = true
                    registry.handleEvent(LifecycleEvent.ON_PAUSE)
                }
                // Stop is sent only after pause was sent, so ON_STOP never comes before ON_PAUSE.
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleEvent(LifecycleEvent.ON_STOP)
                    owner.stopSent = true
                }
            }
            18 -> RippleHostView.resetPressed(target as RippleHostView)
            19 -> SQLiteOverlayMigrationManager.runMigration(target as SQLiteOverlayMigrationManager)
            20 -> {
                val view = target as View
                (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, 0)
            }
            21 -> TextInputServiceAndroid.restartInput(target as TextInputServiceAndroid)
            22 -> TransactionRunner.runAttempt(target as TransactionRunner<*>)
            23 -> {
                val service = target as UberAccessibilityService
                val intent = Intent("com.fenlalin.nativo.TRIGGER_ASSIST")
                // Limits the broadcast to receivers in this package.
                intent.setPackage("com.fenlalin.nativo")
                service.sendBroadcast(intent)
            }
            24 -> Util.rethrow(target as RuntimeException)
            else -> {
                // Any kind outside 0 to 24 is treated as a ScheduledHandle.
                val holder = target as ScheduledHandle
                val task = TaskRunnable(holder, 23)
                (holder.executor as QueuedExecutor).execute(task)
            }
        }
    }

    private fun loadEmojiFont() {
        val target = this.target as EmojiFontLoader

        // A callback cleared before loading starts skips the font fetch entirely.
        synchronized(target.lock) {
            if (target.loaderCallback == null) {
                return
            }
        }
        try {
            val result = target.fetchFontInfo()
            val status = result.resultCode
            if (status == 2) {
                // Only takes the lock for this status
                synchronized(target.lock) {
                }
            }
            // Any non-zero status is thrown and reported to onFailed in the catch below.
            if (status != 0) {
                throw RuntimeException("fetchFonts result is not OK. ($status)")
            }
            val metadataRepo = try {
                // Each trace section is closed in a finally block, so sections stay balanced even
                // when building throws.
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                val fonts = arrayOf(result)
                Trace.beginSection("TypefaceCompat.createFromFontInfo")
                val typeface: Typeface? = try {
                    TypefaceImplHolder.impl.createFromFontInfo(target.context, fonts, 0)
                } finally {
                    Trace.endSection()
                }

                val byteBuffer: MappedByteBuffer? = FileMapper.mapFile(target.context, result.uri)
                // Both the typeface and the mapped file are needed to build the metadata.
                if (byteBuffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                Trace.beginSection("EmojiCompat.MetadataRepo.create")
                try {
                    EmojiMetadata(typeface, MetadataParser.parse(byteBuffer))
                } finally {
                    Trace.endSection()
                }
            } finally {
                Trace.endSection()
            }
            // The callback is read again under the lock; the null-safe call skips it if it is null
            // by then.
            synchronized(target.lock) {
                target.loaderCallback?.onLoaded(metadataRepo)
            }
            // cleanUp runs after both success and failure.
            target.cleanUp()
        } catch (t: Throwable) {
            synchronized(target.lock) {
                target.loaderCallback?.onFailed(t)
            }
            target.cleanUp()
        }
    }
}
