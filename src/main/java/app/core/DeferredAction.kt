/*
 * Bundles one of two deferred operations, picked by caseIndex, with its target and argument so it
 * can be run later as a no-argument function. Case 0 removes a listener from a registry while
 * holding that registry's lock, and any other index builds a File path under the app's files
 * directory.
 */
package app.core

import android.content.Context

import java.io.File

class DeferredAction(
    val caseIndex: Int,
    val target: Any?,
    val argument: Any?
) : () -> Any? {
    override fun invoke(): Any? {
        return when (caseIndex) {
            // Unregisters a listener; the registry is told once none are left
            0 -> {
                val registry = (target as RegistryOwner).registry
                val listener = argument as RegistryListener
                synchronized(registry.lock) {
                    // remove returns false for an absent listener, so onListenersEmpty fires only
                    // on the removal that actually empties the set.
                    if (registry.listeners.remove(listener) && registry.listeners.isEmpty()) {
                        registry.onListenersEmpty()
                    }
                }
                Unit
            }

            // Location of the preferences data store file
            else -> {
                val context = target as Context
                val name = (argument as DataStoreConfig).name
                // For a name of settings, this gives filesDir/datastore/settings.preferences_pb.
                File(context.applicationContext.filesDir, "datastore/$name.preferences_pb")
            }
        }
    }

    companion object {
        @JvmStatic
        fun perform(action: DeferredAction) {
            action.invoke()
        }
    }
}
