/*
 * Drives automatic scrolling of a ListView from a time-based ramp. ClampedScroller turns the
 * current time into a ramp value whose speed peaks at 0.5. shouldAnimate stops the motion once the
 * speed is zero or the list cannot move further that way. The flags mark one-shot work for the
 * next frame.
 */
package app.core

import android.view.View
import android.widget.ListView

/**
 * Scrolls [listView] by itself while [animating] (as when a drag nears its edge), at a speed that
 * [scroller] ramps up and, after a stop, down again.
 */
class ListScrollHelper(@JvmField val listView: ListView) {
    @JvmField
    val scroller = ClampedScroller()

    @JvmField
    var animating = false

    /** Set when the scroller clock must restart on the next frame. */
    @JvmField
    var needsReset = false

    /** Set when the list must get one ACTION_CANCEL before scrolling takes over. */
    @JvmField
    var needsCancel = false

    /** The view whose frames drive the scrolling. */
    val targetView: View
        get() = listView

    /** True while the list can still move in the scroll direction. */
    fun shouldAnimate(): Boolean {
        val velocity = scroller.targetVelocityY
        // A positive speed checks movement down the list (direction 1), a negative one movement
        // up.
        return velocity != 0f && listView.canScrollList(if (velocity > 0f) 1 else -1)
    }

    /**
     * The ramp of the scroll speed: its value rises from 0 to 0.5 over [rampUpDuration] after
     * [startTime], and from [stopValue] to 1 over [rampDownDuration] after [stopTime] (-1 until a
     * stop is requested). The speed is highest at 0.5 and 0 at 0 and 1.
     */
    class ClampedScroller {
        @JvmField
        var startTime = Long.MIN_VALUE

        @JvmField
        var stopTime = -1L

        @JvmField
        var deltaTime = 0L

        @JvmField
        var stopValue = 0f

        @JvmField
        var rampUpDuration = 500

        @JvmField
        var rampDownDuration = 500

        /** Scroll speed at the top of the ramp, in pixels per millisecond. */
        @JvmField
        var targetVelocityY = 0f

        fun getValueAt(currentTime: Long): Float {
            if (currentTime < startTime) return 0f
            if (stopTime < 0L || currentTime < stopTime) {
                // Before a stop, the value rises linearly and then holds at 0.5; 250 ms into a 500
                // ms ramp it is 0.25.
                return 0.5f * ((currentTime - startTime).toFloat() / rampUpDuration).coerceIn(0f, 1f)
            }
            val sinceStop = (currentTime - stopTime).toFloat() / rampDownDuration
            // After a stop, the value moves from stopValue to 1; with stopValue 0.5, 250 ms into a
            // 500 ms ramp gives 0.75.
            return stopValue + (1f - stopValue) * sinceStop.coerceIn(0f, 1f)
        }
    }
}
