// Stand-in for androidx.versionedparcelable.ParcelImpl (androidx VersionedParcelable, served only
// from Google's Maven): the parcel-reading constructor ParcelableCreator calls.
package androidx.versionedparcelable;

import android.os.Parcel;

public class ParcelImpl {
    /**
     * Ignores the parcel, which the library reads.
     */
    public ParcelImpl(Parcel parcel) {
    }
}
