/*
 * Defines the parcelable records restored through ParcelableCreator. Each class exposes a CREATOR
 * that is a ParcelableCreator of a fixed kind number, cast to the class's own type. Writing
 * happens here, and reading happens in the creator's matching branch. Adding or reordering a field
 * on only one side would misread every later field. The records that carry no fields accept a
 * Parcel in their constructor but read nothing from it.
 */
package app.core

import android.os.Parcel
import android.os.Parcelable
import android.view.AbsSavedState

// The records ParcelableCreator builds. Each writeToParcel writes in the order its
// ParcelableCreator branch reads.

/** Saved form of one back stack record (ParcelableCreator kind 1); it carries no fields. */
class BackStackRecordSnapshot(parcel: Parcel) : Parcelable {
    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR: Parcelable.Creator<BackStackRecordSnapshot> =
            ParcelableCreator(1) as Parcelable.Creator<BackStackRecordSnapshot>
    }
}

/** Saved form of a named back stack (ParcelableCreator kind 2); it carries no fields. */
class BackStackSnapshot(parcel: Parcel) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR: Parcelable.Creator<BackStackSnapshot> =
            ParcelableCreator(2) as Parcelable.Creator<BackStackSnapshot>
    }
}

/** A fragment that launched a request: its id and request code (ParcelableCreator kind 3). */
class LaunchedFragmentRecord : Parcelable {
    /**
     * A null who is written as a null string and read back as null.
     */
    var who: String? = null
    var requestCode: Int = 0

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(who)
        dest.writeInt(requestCode)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR: Parcelable.Creator<LaunchedFragmentRecord> =
            ParcelableCreator(3) as Parcelable.Creator<LaunchedFragmentRecord>
    }
}

/** Saved state of a fragment manager (ParcelableCreator kind 4). */
class FragmentManagerSnapshot : Parcelable {
    var active: ArrayList<String>? = null
    var added: ArrayList<String>? = null
    var backStack: Array<BackStackRecordSnapshot>? = null
    var backStackIndex: Int = 0
    var primaryNavActiveWho: String? = null
    var backStackStateKeys: ArrayList<String>? = null
    var backStackStates: ArrayList<BackStackSnapshot>? = null
    var launchedFragments: ArrayList<LaunchedFragmentRecord>? = null

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // writeStringList writes a null list as length -1, so null fields survive the round trip.
        dest.writeStringList(active)
        dest.writeStringList(added)
        // writeTypedArray writes a length and then each element's own writeToParcel output; a null
        // array is written as -1.
        dest.writeTypedArray(backStack, flags)
        dest.writeInt(backStackIndex)
        dest.writeString(primaryNavActiveWho)
        dest.writeStringList(backStackStateKeys)
        // writeTypedList likewise writes a null list as -1.
        dest.writeTypedList(backStackStates)
        dest.writeTypedList(launchedFragments)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR: Parcelable.Creator<FragmentManagerSnapshot> =
            ParcelableCreator(4) as Parcelable.Creator<FragmentManagerSnapshot>
    }
}

/** Saved form of one fragment (ParcelableCreator kind 5); it carries no fields. */
class FragmentSnapshot(parcel: Parcel) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR: Parcelable.Creator<FragmentSnapshot> =
            ParcelableCreator(5) as Parcelable.Creator<FragmentSnapshot>
    }
}

/** A view's saved state: the parent's state, then [savedValue] (ParcelableCreator kind 7). */
class ParcelSavedState : AbsSavedState {
    var savedValue: Int = 0

    /**
     * The parent's saved state is read first, matching the order writeToParcel uses.
     */
    constructor(parcel: Parcel) : super(parcel)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The parent's part must come first because the Parcel constructor reads it before
        // anything else.
        super.writeToParcel(dest, flags)
        dest.writeInt(savedValue)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR: Parcelable.Creator<ParcelSavedState> =
            ParcelableCreator(7) as Parcelable.Creator<ParcelSavedState>
    }
}
