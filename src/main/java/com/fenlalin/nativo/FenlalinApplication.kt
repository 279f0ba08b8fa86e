package com.fenlalin.nativo

import android.app.Application
import app.core.BackoffPolicy
import app.core.CoroutineLauncher
import app.core.CoroutineScopeFactory
import app.core.CoroutineScopes
import app.core.NetworkType
import app.core.PeriodicWorkRequestBuilder
import app.core.StartupSyncTask
import app.core.WorkConstraints
import app.core.WorkManagerProvider
import app.core.WorkRequest
import app.core.WorkRequestEnqueuer
import com.fenlalin.nativo.firebase.FirebaseManager
import com.fenlalin.nativo.sync.DataSyncWorker
import java.util.Collections
import java.util.concurrent.TimeUnit

class FenlalinApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FirebaseManager.initialize(this)
        
        // Schedule background data sync.
        // Reads the "Sync on Wi-Fi Only" user preference: if true, the worker only
        // runs on an unmetered network (saves metered/cellular data). If false, runs on any
        // available network connection.
        val syncPrefs = getSharedPreferences("fenlalin_config", MODE_PRIVATE)
        // A missing key reads as false, so sync runs on any connected network until the user opts
        // in. The preference is read only here, so a change applies from the next process start.
        val syncOnWifiOnly = syncPrefs.getBoolean("sync_wifi_only", false)
        val constraints = WorkConstraints(
            if (syncOnWifiOnly)
                NetworkType.UNMETERED
            else
                NetworkType.CONNECTED,
            false,
            false,
            false,
            false,
            -1L,
            -1L,
            emptySet()
        )

        val builder = PeriodicWorkRequestBuilder(DataSyncWorker::class.java, 1)
        val workSpec = builder.workSpec
        // Interval is at least 15 minutes, flex between 5 minutes and the interval
        val interval = TimeUnit.HOURS.toMillis(1L)
        // For the 1-hour interval, interval and flex are both 3,600,000 ms. That is within the
        // 900,000 ms floor and the [300,000, interval] flex range, so no clamping applies.
        val intervalDuration = interval.coerceAtLeast(900000L)
        val flexDuration = interval.coerceAtLeast(900000L)
        workSpec.intervalDuration = intervalDuration.coerceAtLeast(900000L)
        workSpec.flexDuration = flexDuration.coerceIn(300000L, workSpec.intervalDuration)
        workSpec.constraints = constraints

        builder.runsInitially = true
        workSpec.backoffPolicy = BackoffPolicy.EXPONENTIAL
        // Backoff delay is kept between 10 seconds and 5 hours
        val backoffDelay = TimeUnit.MINUTES.toMillis(15L)
        // 15 minutes is 900,000 ms, which already lies within the 10,000–18,000,000 ms range.
        workSpec.backoffDelayDuration = backoffDelay.coerceIn(10000L, 18000000L)
        val syncWork: WorkRequest = builder.build()

        val workManager = WorkManagerProvider.getInstance(this)
        // The sync work is enqueued under the fixed name "trip_data_sync" on every process start.
        WorkRequestEnqueuer(
            workManager,
            "trip_data_sync",
            2,
            Collections.singletonList(syncWork)
        ).enqueue()

        CoroutineLauncher.launch(
            CoroutineScopeFactory.create(CoroutineScopes.io),
            null,
            0,
            StartupSyncTask(this, null),
            3
        )
    }
}
