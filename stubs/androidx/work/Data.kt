// Stand-in for androidx.work.Data (WorkManager, served only from Google's Maven): the input
// values of a work, read through the obfuscated map field.
package androidx.work

class Data(
    /** The values by key. */
    @JvmField val a_3: Map<String, Any?>
)
