/*
 * Creates a mutable ObjectHashSet whose storage starts as the shared empty slot array and control
 * group.
 */
package app.core

/** The mutable form of [ObjectHashSet]; it starts empty (no slots, only the Sentinel group). */
class MutableObjectHashSet : ObjectHashSet() {
    init {
        slots = EmptyObjectArrays.EMPTY
        controlBytes = ScatterMapUtils.EmptyGroup
    }
}
