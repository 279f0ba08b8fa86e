// Stand-in for androidx.work.Data (WorkManager, served only from Google's Maven): the input
// values of a work, read through its map.
package androidx.work

/**
 * No typed getters such as getString, unlike WorkManager's.
 */
class Data(
    /** The values by key. */
    @JvmField val keyValueMap: Map<String, Any?>
)
