/*
 * A single Parcelable.Creator serves several types, chosen by kind. createFromParcel rebuilds the
 * object for that kind, and newArray returns a matching typed array. Each branch reads fields in a
 * fixed order, which must mirror the order they were written, or later reads pick up the wrong
 * values. Kinds outside 0 to 7 fall through to ParcelImpl in both methods.
 */
package app.core

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.versionedparcelable.ParcelImpl

class ParcelableCreator(val kind: Int) : Parcelable.Creator<Any> {
    override fun createFromParcel(parcel: Parcel): Any {
        when (kind) {
            0 -> {
                val resultCode = parcel.readInt()
                // An int flag comes before the Intent; zero means no Intent was written, and data
                // stays null.
                val hasIntent = parcel.readInt()
                val data = if (hasIntent != 0) Intent.CREATOR.createFromParcel(parcel) else null
                return ActivityResult(resultCode, data)
            }
            1 -> return BackStackRecordSnapshot(parcel)
            2 -> return BackStackSnapshot(parcel)
            3 -> {
                val record = LaunchedFragmentRecord()
                record.who = parcel.readString()
                record.requestCode = parcel.readInt()
                return record
            }
            4 -> {
                // Fields are read in this order: active, added, back stack, back stack index,
                // primary nav who, state keys, states, launched fragments. These reads overwrite
                // the defaults set first.
                val state = FragmentManagerSnapshot()
                state.primaryNavActiveWho = null
                state.backStackStateKeys = ArrayList()
                state.backStackStates = ArrayList()
                state.active = parcel.createStringArrayList()
                state.added = parcel.createStringArrayList()
                state.backStack = parcel.createTypedArray(BackStackRecordSnapshot.CREATOR)
                state.backStackIndex = parcel.readInt()
                state.primaryNavActiveWho = parcel.readString()
                state.backStackStateKeys = parcel.createStringArrayList()
                state.backStackStates = parcel.createTypedArrayList(BackStackSnapshot.CREATOR)
                state.launchedFragments = parcel.createTypedArrayList(LaunchedFragmentRecord.CREATOR)
                return state
            }
            5 -> return FragmentSnapshot(parcel)
            6 -> {
                // The sender is required, so a null one throws NullPointerException; the fill-in
                // Intent may be null.
                val sender = parcel.readParcelable<IntentSender>(IntentSender::class.java.classLoader)!!
                val fillInIntent = parcel.readParcelable<Intent>(Intent::class.java.classLoader)
                val flagsMask = parcel.readInt()
                val flagsValues = parcel.readInt()
                return IntentSenderRequest(sender, fillInIntent, flagsMask, flagsValues)
            }
            7 -> {
                // ParcelSavedState consumes its part of the parcel before the trailing int is
                // read.
                val savedState = ParcelSavedState(parcel)
                savedState.savedValue = parcel.readInt()
                return savedState
            }
            else -> return ParcelImpl(parcel)
        }
    }
    override fun newArray(size: Int): Array<*> {
        when (kind) {
            0 -> return arrayOfNulls<ActivityResult>(size)
            1 -> return arrayOfNulls<BackStackRecordSnapshot>(size)
            2 -> return arrayOfNulls<BackStackSnapshot>(size)
            3 -> return arrayOfNulls<LaunchedFragmentRecord>(size)
            4 -> return arrayOfNulls<FragmentManagerSnapshot>(size)
            5 -> return arrayOfNulls<FragmentSnapshot>(size)
            6 -> return arrayOfNulls<IntentSenderRequest>(size)
            7 -> return arrayOfNulls<ParcelSavedState>(size)
            else -> return arrayOfNulls<ParcelImpl>(size)
        }
    }
}
