package app.core

/**
 * Lifecycle states, ordered from [DESTROYED] to [RESUMED].
 */
enum class LifecycleState {
    DESTROYED,

    INITIALIZED,

    CREATED,

    STARTED,

    RESUMED;

    /**
     * Compares this state to [state].
     *
     * @return true if this state is greater than or equal to the given [state].
     */
    fun isAtLeast(state: LifecycleState): Boolean {
        // Relies on declaration order, so inserting a state elsewhere changes every comparison.
        return compareTo(state) >= 0
    }
}
