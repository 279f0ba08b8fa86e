/*
 * Robolectric tests for three small helpers: parcelling IntentSenderRequest, mapping numbered view
 * states to View visibility and back, and comparing SDK codenames.
 */
package app.core

import android.content.Intent
import android.content.IntentSender
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class AndroidHelpersTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun intentSenderRequestSurvivesAParcelRoundTrip() {
        // Robolectric's PendingIntent gives an IntentSender without a target, which cannot be
        // parcelled: build one over a local binder instead.
        val sender = ReflectionHelpers.callConstructor(IntentSender::class.java, ClassParameter.from(IBinder::class.java, Binder()))
        val parcel = Parcel.obtain()
        IntentSenderRequest(sender, Intent("fill"), 3, 12).writeToParcel(parcel, 0)
        IntentSenderRequest(sender, null, 0, 0).writeToParcel(parcel, 0)
        // Both requests share one parcel, so reading from position 0 in write order checks that
        // each record consumes exactly its own fields, including the null fill-in intent.
        parcel.setDataPosition(0)
        val first = IntentSenderRequest.CREATOR.createFromParcel(parcel)
        val second = IntentSenderRequest.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        assertEquals(sender, first.intentSender)
        assertEquals("fill", first.fillInIntent?.action)
        assertEquals(3, first.flagsValues)
        assertEquals(12, first.flagsMask)
        assertNull(second.fillInIntent)
    }

    @Test
    fun viewStatesMapToVisibilityAndBack() {
        val parent = FrameLayout(context)
        val view = View(context)
        parent.addView(view)
        // A view freshly attached to a parent reads as state 2.
        assertEquals(2, stateOfView(view))
        applyViewState(3, view)
        assertEquals(View.GONE, view.visibility)
        assertEquals(3, stateOfView(view))
        applyViewState(4, view)
        assertEquals(4, stateFromVisibility(view.visibility))
        applyViewState(2, view)
        // Zero alpha on a visible view reads as state 4, the same state that applyViewState(4)
        // produced through visibility.
        view.alpha = 0f
        assertEquals(4, stateOfView(view))
        applyViewState(1, view)
        // State 1 detaches the view from its parent.
        assertNull(view.parent)
        // A visibility value outside the mapped ones throws with this exact message.
        val error = runCatching { stateFromVisibility(5) }.exceptionOrNull()
        assertEquals("Unknown visibility 5", error?.message)
    }

    @Test
    fun codenameComparisonIgnoresCaseAndReleaseBuilds() {
        // A later codename is at least an earlier one, but not the reverse, and letter case does
        // not matter.
        assertFalse(SdkVersions.isCodenameAtLeast("VanillaIceCream", "Baklava"))
        assertTrue(SdkVersions.isCodenameAtLeast("Baklava", "VanillaIceCream"))
        assertTrue(SdkVersions.isCodenameAtLeast("baklava", "BAKLAVA"))
        // A REL target answers false even against a one-letter codename.
        assertFalse(SdkVersions.isCodenameAtLeast("A", "REL"))
        // sdk=35 is a release build: the object's extension checks run and the level gate holds.
        assertTrue(SdkVersions.isVanillaIceCreamOrLater())
    }
}
