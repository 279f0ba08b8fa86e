/*
 * Uploads the trips queued in plain prefs and marks the installation active in one WorkManager
 * run. The queue is a JSON array string. Both the read and the rewrite hold the TripCalculator
 * lock while the uploads run outside it, so the rewrite must merge in entries queued in between.
 */
package com.fenlalin.nativo.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.core.TripCalculator
import app.core.RetryResult
import app.core.TripData
import com.fenlalin.nativo.firebase.FirebaseManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * The periodic sync ("trip_data_sync"): uploads the trips kept for sync (TripCalculator.keepForSync)
 * and marks the installation active. Answers success, or retry when anything failed; trips that
 * failed stay kept.
 */
class DataSyncWorker(private val context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        val prefs = context.getSharedPreferences("fenlalin_config", Context.MODE_PRIVATE)
        val kept = synchronized(TripCalculator) {
            // An absent queue reads as an empty array, so nothing is uploaded and only
            // updateLastActive decides the result.
            JSONArray(prefs.getString(TripCalculator.PENDING_TRIPS, "[]"))
        }
        val failed = JSONArray()
        for (i in 0 until kept.length()) {
            val json = kept.getJSONObject(i)
            // Each trip is uploaded on its own, so one failure keeps only that entry for the next
            // run.
            if (!FirebaseManager.saveTripData(tripFrom(json))) {
                failed.put(json)
            }
        }
        val allSaved = failed.length() == 0
        // Trips kept while uploading were appended after the ones read above.
        synchronized(TripCalculator) {
            val now = JSONArray(prefs.getString(TripCalculator.PENDING_TRIPS, "[]"))
            // Example: 3 entries read, 1 failed and 2 queued meanwhile. The new array is the
            // failed entry followed by entries 3 and 4, 3 in all.
            for (i in kept.length() until now.length()) {
                failed.put(now.get(i))
            }
            // commit, unlike apply, has written the array before the lock is released.
            prefs.edit().putString(TripCalculator.PENDING_TRIPS, failed.toString()).commit()
        }
        val active = FirebaseManager.updateLastActive()
        // updateLastActive runs even when uploads failed; both must succeed for Success.
        return if (allSaved && active) ListenableWorker.Result.Success() else RetryResult()
    }

    private fun tripFrom(json: JSONObject): TripData = TripData(
        date = json.getString("date"),
        time = json.getString("time"),
        city = json.getString("city"),
        hourOfDay = json.getInt("hourOfDay"),
        dayOfWeek = json.getInt("dayOfWeek"),
        earningsPerHour = json.getDouble("earningsPerHour"),
        pricePerKm = json.getDouble("pricePerKm"),
        netProfit = json.getDouble("netProfit"),
        profitPercent = json.getDouble("profitPercent")
    )
}
