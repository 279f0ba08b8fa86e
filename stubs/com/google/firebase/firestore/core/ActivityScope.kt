// Stand-in for com.google.firebase.firestore.core.ActivityScope (Cloud Firestore): ties a cleanup
// callback (a listener's removal) to an activity, running it once when the activity stops.
package com.google.firebase.firestore.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.core.ActivityBase
import app.core.LifecycleEvent
import app.core.LifecycleStateObserver

object ActivityScope {
    /** Runs [callback] once, when [activity]'s lifecycle reaches ON_STOP. */
    @JvmStatic
    fun onLifecycleStopCallOnce(activity: ActivityBase, callback: Runnable) {
        activity.lifecycle.addObserver(object : LifecycleStateObserver {
            override fun onStateChanged(source: app.core.LifecycleOwner, event: LifecycleEvent) {
                if (event == LifecycleEvent.ON_STOP) {
                    activity.lifecycle.removeObserver(this)
                    callback.run()
                }
            }
        })
    }

    /** Runs [callback] once, when the plain [activity] stops. */
    @JvmStatic
    fun onActivityStopCallOnce(activity: Activity, callback: Runnable) {
        activity.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStopped(a: Activity) {
                activity.unregisterActivityLifecycleCallbacks(this)
                callback.run()
            }

            override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }
}
