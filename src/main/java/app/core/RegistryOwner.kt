/*
 * Declares the types that tie listeners to a registry: an owner that exposes its registry, a
 * listener marker, the registry itself with its shared lock, and a named data store config.
 */
package app.core

/** Owns a [ListenerRegistry]; DeferredAction case 0 removes listeners from it. */
interface RegistryOwner {
    val registry: ListenerRegistry
}

/** A listener of a [ListenerRegistry]. */
interface RegistryListener

/** Listeners guarded by [lock]; [onListenersEmpty] runs when the last one leaves. */
abstract class ListenerRegistry {
    val lock = Any()
    val listeners = LinkedHashSet<RegistryListener>()

    abstract fun onListenersEmpty()
}

/** A preferences data store, named by [name] (its file is datastore/NAME.preferences_pb). */
class DataStoreConfig(val name: String)
