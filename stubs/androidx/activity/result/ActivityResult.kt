// Stand-in for androidx.activity.result.ActivityResult (AndroidX Activity): the result code and
// data Intent an activity started for a result answered with.
package androidx.activity.result

import android.content.Intent

/**
 * Not Parcelable, unlike the library's class.
 */
class ActivityResult(val resultCode: Int, val data: Intent?)
