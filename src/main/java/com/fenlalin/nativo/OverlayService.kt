/*
 * Draws a small panel over other apps that shows four figures of the latest evaluated trip, and
 * runs as a foreground service. onCreate opens the encrypted prefs, reads the display settings and
 * adds the panel only while the subscription is active. Every start command repeats that check,
 * then either reapplies settings or writes new trip values. With auto-hide on, a new trip, a
 * finger lift or a settings refresh restarts a 15 s timer that posts the dock runnable, and
 * showAgain slides x back to dockedX.
 */
package com.fenlalin.nativo

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.core.LifecycleService
import app.core.NotificationHelper
import app.core.RunnableDispatcher
import app.core.SubscriptionPrefs
import com.fenlalin.nativo.firebase.FirebaseManager
import java.util.Locale

/**
 * The floating widget: earnings per hour, price per km, net profit and profit % of the last offer,
 * in the colour the evaluation gave. Docking (auto-hide) is RunnableDispatcher case 16.
 * Shown only while the subscription holds (OverlayToggleAction case 6's conditions); else it stops.
 */
class OverlayService : LifecycleService() {
    /**
     * True while docked; this class only clears it, in showAgain and on a side change, and reads
     * it to decide whether a trip or a touch must bring the panel back.
     */
    var widgetHidden = false
    /**
     * Null until showWidget runs; refreshSettings, animateToX and the touch listener return early
     * without it.
     */
    var layoutParams: WindowManager.LayoutParams? = null
    /** How many dp of the docked widget stay on screen. */
    var peekWidthDp = 12
    var overlayView: View? = null
    var windowManager: WindowManager? = null
    /** The x the widget had before it was docked; showing it again returns there. */
    var dockedX = 0
    var animationDurationMs = 300L

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Always removed before it is posted, and only as this one instance, so at most one dock post
     * is pending.
     */
    private val dock = RunnableDispatcher(this, 16)
    /**
     * The single x animation; animateToX and a drag cancel it before moving the panel, so two
     * writers never fight over params.x.
     */
    private var animator: ValueAnimator? = null
    /**
     * Both lists are filled in parallel in label order, so index 0 is earnings per hour, 1 price
     * per km, 2 net profit and 3 profit percent.
     */
    private val labels = ArrayList<TextView>()
    private val values = ArrayList<TextView>()

    private var widgetSide = "right"
    private var freeMovement = false
    private var descriptiveMode = false
    private var autoHide = false
    private var fontSize = 60

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The encrypted prefs as MainActivity opens them: the service may start with no activity running.
        val masterKey = MasterKey.Builder(this).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        SubscriptionPrefs.prefs = EncryptedSharedPreferences.create(
            this,
            "fenlalin_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        readSettings()
        if (subscriptionActive()) showWidget()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Called before the subscription check, so even a start that stops at once has entered the
        // foreground.
        NotificationHelper.startForeground(this)
        if (!subscriptionActive()) {
            // NOT_STICKY keeps the system from recreating a service that stopped because the
            // subscription lapsed.
            stopSelf()
            return START_NOT_STICKY
        }
        // A sticky restart brings a null intent, which matches neither branch and only repeats the
        // check above.
        if (intent?.action == "REFRESH_SETTINGS") {
            refreshSettings()
        } else if (intent?.hasExtra("earningsPerHour") == true) {
            // UPDATE_DATA from the assist session; OverlayToggleAction 8 sends the same extras
            // with no action.
            updateData(intent)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // The dock posts and the animator stop before the view is removed, so neither of them
        // updates the view afterward.
        handler.removeCallbacks(dock)
        animator?.cancel()
        overlayView?.let { windowManager?.removeView(it) }
        overlayView = null
        super.onDestroy()
    }

    /** is_activated, has_active_subscription and an expiry of 0 or not yet past. */
    private fun subscriptionActive(): Boolean {
        // An expiresAt of 0 never lapses; any other expiry keeps the subscription active up to and
        // including that millisecond.
        val expiresAt = SubscriptionPrefs.subscriptionExpiresAt
        return SubscriptionPrefs.isActivated && SubscriptionPrefs.hasActiveSubscription &&
            !(expiresAt > 0L && System.currentTimeMillis() > expiresAt)
    }

    private fun readSettings() {
        // Plain prefs, separate from the encrypted ones; a missing key gives the field's starting
        // default.
        val prefs = getSharedPreferences("fenlalin_config", Context.MODE_PRIVATE)
        widgetSide = prefs.getString("widget_side", "right") ?: "right"
        freeMovement = prefs.getBoolean("free_movement", false)
        descriptiveMode = prefs.getBoolean("descriptive_mode", false)
        autoHide = prefs.getBoolean("auto_hide_widget", false)
        fontSize = prefs.getInt("font_size", 60)
    }

    private fun showWidget() {
        val density = resources.displayMetrics.density
        // 8 dp in pixels, e.g. 24 at density 3.
        val padding = (8 * density).toInt()
        val box = LinearLayout(this)
        box.orientation = LinearLayout.VERTICAL
        box.setPadding(padding, padding, padding, padding)
        box.background = GradientDrawable().apply {
            setColor(0xCC000000.toInt())
            cornerRadius = 12 * density
        }
        // The dollar signs are literal characters; this order fixes which value view updateData
        // writes each figure into.
        for (label in listOf("\$xH", "\$xKM", "\$Neto", "\$%")) {
            val labelView = TextView(this)
            labelView.text = label
            labelView.setTextColor(Color.LTGRAY)
            val valueView = TextView(this)
            valueView.text = "--"
            valueView.setTextColor(Color.WHITE)
            valueView.typeface = Typeface.DEFAULT_BOLD
            box.addView(labelView)
            box.addView(valueView)
            labels.add(labelView)
            values.add(valueView)
        }
        box.setOnTouchListener(DragListener())

        // TYPE_APPLICATION_OVERLAY draws above other apps and needs the draw-over-apps permission;
        // FLAG_NOT_FOCUSABLE leaves keyboard focus with the app below.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = sideGravity()
        // Places the panel a quarter of the way down the screen, e.g. y 600 on a 2400-pixel
        // display, counted from the top because gravity includes TOP.
        params.y = resources.displayMetrics.heightPixels / 4
        layoutParams = params
        overlayView = box
        styleWidget()
        windowManager?.addView(box, params)
        FirebaseManager.logWidgetShown(widgetSide, autoHide)
        if (autoHide) scheduleDock()
    }

    /**
     * Only the exact value "left" gives START; any other stored value, even an unknown one, gives
     * END.
     */
    private fun sideGravity() =
        Gravity.TOP or (if (widgetSide == "left") Gravity.START else Gravity.END)

    /** Labels shown only in descriptive mode; font_size is the settings' percentage (50–70). */
    private fun styleWidget() {
        // Example: font_size 60 gives 18 sp values and 10.8 sp labels; 50 gives 15 sp and 9 sp.
        val valueSp = 30f * fontSize / 100f
        for (label in labels) {
            label.visibility = if (descriptiveMode) View.VISIBLE else View.GONE
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueSp * 0.6f)
        }
        for (value in values) value.setTextSize(TypedValue.COMPLEX_UNIT_SP, valueSp)
    }

    private fun refreshSettings() {
        val oldSide = widgetSide
        readSettings()
        styleWidget()
        val params = layoutParams ?: return
        if (widgetSide != oldSide) {
            // A new side places the widget there, shown.
            animator?.cancel()
            params.gravity = sideGravity()
            // x now counts from the new edge, so 0 puts the panel flush against it.
            params.x = 0
            widgetHidden = false
        } else if (!autoHide && widgetHidden) {
            showAgain()
        }
        overlayView?.let { windowManager?.updateViewLayout(it, params) }
        // With auto-hide on this restarts the 15 s countdown; with it off any pending dock is
        // dropped.
        if (autoHide) scheduleDock() else handler.removeCallbacks(dock)
    }

    private fun updateData(intent: Intent) {
        // A missing color extra means white; parseColor throws on a string it cannot read.
        val color = Color.parseColor(intent.getStringExtra("color") ?: "#FFFFFF")
        // Locale.US keeps a dot as the decimal separator; e.g. 520.4 shows as 520, 21.44 as 21.4,
        // 42.0 as 42%, and a missing extra as 0.
        values[0].text = String.format(Locale.US, "%.0f", intent.getDoubleExtra("earningsPerHour", 0.0))
        values[1].text = String.format(Locale.US, "%.1f", intent.getDoubleExtra("pricePerKm", 0.0))
        values[2].text = String.format(Locale.US, "%.0f", intent.getDoubleExtra("netProfit", 0.0))
        values[3].text = String.format(Locale.US, "%.0f%%", intent.getDoubleExtra("profitPercent", 0.0))
        for (value in values) value.setTextColor(color)
        if (autoHide) {
            // A new trip brings the docked widget back; it docks again 15 s later.
            if (widgetHidden) showAgain()
            scheduleDock()
        }
    }

    private fun showAgain() {
        widgetHidden = false
        // A second call during the slide restarts it from the current x, because animateToX
        // cancels the running animation.
        animateToX(dockedX, animationDurationMs)
    }

    private fun scheduleDock() {
        // Removing first makes each call restart the 15 s countdown instead of adding a second
        // post.
        handler.removeCallbacks(dock)
        handler.postDelayed(dock, 15_000L)
    }

    fun animateToX(x: Int, ms: Long) {
        val params = layoutParams ?: return
        animator?.cancel()
        // Each frame writes the shared params and pushes them to the window manager; once
        // overlayView is null, the update is skipped.
        animator = ValueAnimator.ofInt(params.x, x).apply {
            duration = ms
            addUpdateListener {
                params.x = it.animatedValue as Int
                overlayView?.let { view -> windowManager?.updateViewLayout(view, params) }
            }
            start()
        }
    }

    /** Drags the widget vertically, or in any direction with free_movement; a touch shows it if docked. */
    private inner class DragListener : View.OnTouchListener {
        private var startX = 0
        private var startY = 0
        private var touchX = 0f
        private var touchY = 0f

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            val params = layoutParams ?: return false
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    handler.removeCallbacks(dock)
                    if (widgetHidden) showAgain()
                    // While a slide runs, such as the one showAgain just started, params.x is
                    // partway between positions, so the drag is based on dockedX instead.
                    startX = if (animator?.isRunning == true) dockedX else params.x
                    startY = params.y
                    touchX = event.rawX
                    touchY = event.rawY
                }
                MotionEvent.ACTION_MOVE -> {
                    // The first move stops any slide, so the panel follows the finger from startX.
                    animator?.cancel()
                    val dx = (event.rawX - touchX).toInt()
                    // Example: with END gravity, startX 30 and the finger moving 20 px right, x
                    // becomes 10, which is nearer the right edge.
                    if (freeMovement) {
                        // With END gravity x counts from the right edge.
                        params.x = startX + if ((params.gravity and Gravity.END) == Gravity.END) -dx else dx
                    } else {
                        params.x = startX
                    }
                    params.y = startY + (event.rawY - touchY).toInt()
                    windowManager?.updateViewLayout(view, params)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (autoHide) scheduleDock()
            }
            // Consuming ACTION_DOWN is what lets the later move and up events reach this listener.
            return true
        }
    }
}
