// Stand-in for com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
// (Google datatransport): the JobService that uploads queued events; this stand-in has none queued,
// so each job finishes on the main thread as soon as it starts.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler
import android.os.Looper
import app.core.DispatchRunnable

class JobInfoSchedulerService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Handler(Looper.getMainLooper()).post(DispatchRunnable(13, this, params))
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = false
}
