/*
 * Acts as a lazy initializer for an ActivityBase, with kind choosing what invoke produces: a
 * ViewModelFactory built from the owner's application, the owner itself and its intent extras; a
 * fully-drawn report; a ReportFullyDrawnRunnable that runs a kind-1 instance on the owner's
 * executor; or a BackPressedDispatcher.
 */
package app.core

import android.os.Build
import android.os.Handler
import android.os.Looper

class ActivityLazyInit(@JvmField val owner: ActivityBase, @JvmField val kind: Int) : () -> Any? {
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                return ViewModelFactory(owner.application, owner, owner.intent?.extras)
            }

            1 -> {
                owner.reportFullyDrawn()
                return Unit
            }

            2 -> {
                return ReportFullyDrawnRunnable(owner.reportFullyDrawnExecutor, ActivityLazyInit(owner, 1))
            }

            else -> {
                val dispatcher = BackPressedDispatcher(ActivityCallback(owner, 1))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The back invoker observer must be registered on the main thread
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        // Off the main thread the registration is only posted, so the dispatcher
                        // is returned before its observer is added.
                        Handler(Looper.getMainLooper()).post(DispatchRunnable(4, owner, dispatcher))
                    } else {
                        owner.addObserverForBackInvoker(dispatcher)
                    }
                }
                return dispatcher
            }
        }
    }
}
