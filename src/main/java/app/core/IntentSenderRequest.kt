package app.core

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelable request that holds an [IntentSender] together with an optional fill-in intent and flags.
 *
 * @param intentSender The [IntentSender] of the request.
 * @param fillInIntent Optional fill-in intent, may be null.
 * @param flagsValues  Desired values for any bits set in [flagsMask].
 * @param flagsMask    Bit mask of flags that are to be updated in the fill in intent.
 */
class IntentSenderRequest(
    val intentSender: IntentSender,
    val fillInIntent: Intent?,
    val flagsValues: Int,
    val flagsMask: Int
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * CREATOR must read these fields in this exact order: sender, fill-in intent, values, mask.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(intentSender, flags)
        dest.writeParcelable(fillInIntent, flags)
        dest.writeInt(flagsValues)
        dest.writeInt(flagsMask)
    }

    companion object {
        /**
         * The unchecked cast relies on ParcelableCreator(6) producing IntentSenderRequest
         * instances.
         */
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR: Parcelable.Creator<IntentSenderRequest> =
            ParcelableCreator(6) as Parcelable.Creator<IntentSenderRequest>
    }
}
