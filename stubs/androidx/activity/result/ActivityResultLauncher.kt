// Stand-in for androidx.activity.result.ActivityResultLauncher (AndroidX Activity).
package androidx.activity.result

/**
 * Only launch(input) here; the library's class also has launch with options, unregister and
 * getContract.
 */
abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
