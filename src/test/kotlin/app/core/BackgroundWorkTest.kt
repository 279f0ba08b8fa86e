/*
 * Robolectric tests of the background sync. They cover the unique periodic work "trip_data_sync"
 * enqueued at start, its network constraint, the installation document written to Firestore,
 * DataSyncWorker itself, and the scheduler's delays and cancellation. Work state is read straight
 * from the WorkManager database. Because WorkManager and Firestore run on their own threads, the
 * tests poll with waitUntil and flush the task thread with drain.
 */
package app.core

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.fenlalin.nativo.firebase.FirebaseManager
import com.fenlalin.nativo.sync.DataSyncWorker
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BackgroundWorkTest {

    /**
     * Polls for up to 10 s, idling the main looper and sleeping 20 ms between tries; the failure
     * message names what was awaited.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun syncSpec(app: Application): WorkSpec {
        val dao = WorkManagerProvider.getInstance(app).database.workSpecDao()
        // single() also asserts that starting never leaves two specs under the name.
        return dao.getWorkSpec(dao.getWorkSpecIdsForName("trip_data_sync").single())!!
    }

    /**
     * Reads installations/<installId>; null data means the document does not exist yet.
     */
    private fun installation() = Firebase.firestore.collection("installations")
        .document(FirebaseManager.installId).get().result.data

    /** Waits for the work manager's task thread to run what is queued on it now. */
    private fun drain(app: Application) {
        val done = CountDownLatch(1)
        // The latch's command runs only after everything queued before it on the same executor.
        WorkManagerProvider.getInstance(app).workTaskExecutor.startCommand { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS))
    }

    /** The start's installation is registered and its first sync run has ended. */
    private fun startedApp(): Application {
        val app = RuntimeEnvironment.getApplication()
        waitUntil("startup sync") {
            val spec = syncSpec(app)
            // periodCount plus retryCount above 0 shows that a run has finished, whether it
            // succeeded or asked to retry.
            installation() != null && spec.state == WorkState.ENQUEUED && spec.periodCount + spec.retryCount > 0
        }
        drain(app)
        drain(app) // the run's end queues the rescheduling
        return app
    }

    /** Each test's documents come from its own start. */
    @After
    fun clearFirestore() {
        FirebaseFirestore.clearPersistence(Firebase.firestore, TaskCompletionSource<Void>())
    }

    @Test
    fun startEnqueuesOneSyncWorkByWifiSettingAndRegistersInstallation() {
        val app = RuntimeEnvironment.getApplication()
        // Before any setting, the constraint is any connection.
        assertEquals(NetworkType.CONNECTED, syncSpec(app).constraints.requiredNetworkType)
        waitUntil("first installation") { installation() != null }
        // Cleared so that the wait below sees the document the second start writes, not the first
        // one.
        clearFirestore()
        app.getSharedPreferences("fenlalin_config", Context.MODE_PRIVATE).edit()
            .putBoolean("sync_wifi_only", true).commit()
        app.onCreate() // the next start enqueues the name again
        val spec = syncSpec(app)
        assertEquals(NetworkType.UNMETERED, spec.constraints.requiredNetworkType)
        // One hour between runs.
        assertEquals(3_600_000L, spec.intervalDuration)
        waitUntil("installation") { installation() != null }
        assertEquals(FirebaseManager.installId, installation()!!["installId"])
        assertEquals("1.1", installation()!!["appVersion"])
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    fun syncWorkRunsOnceNetworkConstraintIsMet() {
        // Lazy loading lets this run before the application object is created.
        ShadowConnectivityManager().setActiveNetworkInfo(null) // offline before the app starts
        val app = RuntimeEnvironment.getApplication()
        val wm = WorkManagerProvider.getInstance(app)
        waitUntil("installation") { installation() != null }
        drain(app) // after the constraint's first check
        shadowOf(Looper.getMainLooper()).idle()
        val spec = syncSpec(app)
        assertEquals(WorkState.ENQUEUED, spec.state)
        // While offline, the first constraint check leaves the work queued without any run.
        assertEquals(0, spec.periodCount + spec.retryCount)

        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED
            )
        )
        @Suppress("DEPRECATION")
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitUntil("sync run") { spec.periodCount == 1 && spec.state == WorkState.ENQUEUED }
        // The next run is one interval after this one.
        assertEquals(spec.lastEnqueueTime + 3_600_000L, spec.calculateNextRunTime())
    }

    @Test
    fun dataSyncWorkerUploadsKeptTripAndSucceeds() {
        val app = startedApp()
        val trip = TripData("2024-05-01", "10:15:00", "Santo Domingo", 10, 4, 520.0, 21.5, 160.0, 42.0)
        // Queues the trip as the app would, so the worker reads it from the pending prefs.
        TripCalculator.keepForSync(app, trip)
        val worker = DataSyncWorker(app, WorkerParameters(UUID.randomUUID(), Data(emptyMap()), InlineExecutor(1)))
        val result = worker.startWork().get(10, TimeUnit.SECONDS)
        assertTrue(result is ListenableWorker.Result.Success)
        val doc = Firebase.firestore.collection("trips")
            .document("${trip.date}_${FirebaseManager.installId}_${trip.time}").get().result.data
        assertEquals(trip.toMap(), doc)
        val prefs = app.getSharedPreferences("fenlalin_config", Context.MODE_PRIVATE)
        // An empty array, not a missing key, shows that the uploaded trip was removed from the
        // queue.
        assertEquals("[]", prefs.getString(TripCalculator.PENDING_TRIPS, null))
    }

    @Test
    fun schedulerDelaysWorkNotYetDueAndCancelsItById() {
        val app = startedApp()
        val wm = WorkManagerProvider.getInstance(app)
        val looper = shadowOf(Looper.getMainLooper())
        fun dueIn(delay: Long, name: String): WorkSpec {
            val request = PeriodicWorkRequestBuilder(DataSyncWorker::class.java, 1).build()
            // Set on the spec after build, before the enqueuer sees it.
            request.workSpec.initialDelay = delay
            WorkRequestEnqueuer(wm, name, 2, listOf(request)).enqueue()
            return request.workSpec
        }
        val cancelled = dueIn(300L, "cancelled")
        val kept = dueIn(900L, "kept")
        // The test then finds this spec still ENQUEUED but never run.
        wm.scheduler.cancelWork(cancelled.id)

        // Sleeping and idling the looper both advance 400 ms, past the 300 ms delay but short of
        // 900.
        Thread.sleep(400)
        looper.idleFor(Duration.ofMillis(400))
        drain(app)
        assertEquals(WorkState.ENQUEUED, cancelled.state)
        assertEquals(0, cancelled.periodCount + cancelled.retryCount)
        assertEquals(WorkState.ENQUEUED, kept.state)
        assertEquals(0, kept.periodCount)

        // That makes 1000 ms in all, so the kept work is due.
        Thread.sleep(600)
        looper.idleFor(Duration.ofMillis(600))
        waitUntil("due run") { kept.periodCount == 1 }
    }
}
