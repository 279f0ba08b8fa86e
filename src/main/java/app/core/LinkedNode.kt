package app.core

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * A doubly linked node whose _next may hold the CLOSED sentinel instead of a node.
 */
abstract class LinkedNode(prev: LinkedNode?) {
    @Volatile
    private var _next: Any? = null

    @Volatile
    private var _prev: Any? = prev

    // Funcion que se obliga que rellenen las clases hijas
    abstract fun isRemoved(): Boolean

    fun getNext(): LinkedNode? {
        val next = NEXT_UPDATER.get(this)
        // The CLOSED sentinel marks the end of the list, so callers get null.
        return if (next === NodeSentinels.CLOSED) {
            null
        } else {
            next as LinkedNode?
        }
    }

    //========== REMOVE() =============

    fun cleanPrev() {
        // lazySet clears the back link without a full barrier, so other threads may briefly still
        // see the old value.
        PREV_UPDATER.lazySet(this, null)
    }

    fun remove() {
        // Sin nodo siguiente no hay nada que desenlazar
        if (getNext() == null) {
            return
        }
        while (true) {

            // Obtenemos el último nodo válido
            var prev = PREV_UPDATER.get(this) as LinkedNode? // Nodo anterior válido
            while (prev != null && prev.isRemoved()) {
                prev = PREV_UPDATER.get(prev) as LinkedNode?
            }

            // Obtenemos el primer nodo válido
            var next = getNext()!! // Nodo siguiente válido
            // Skips removed successors but stops at the last node, so next is never null.
            while (next.isRemoved()) {
                next = next.getNext() ?: break
            }

            // Enlazamos los nodos válidos
            while (true) {
                // A null back link on next stays null; otherwise it points at the live prev. The
                // CAS retries until no concurrent write intervenes.
                val valuePrevNext = PREV_UPDATER.get(next)
                val newValuePrevNext = if (valuePrevNext == null) null else prev
                if (PREV_UPDATER.compareAndSet(next, valuePrevNext, newValuePrevNext)) {
                    break
                }
            }

            if (prev != null) {
                // The forward link is written only after next's back link is settled.
                NEXT_UPDATER.set(prev, next)
            }
            // Si algún vecino se eliminó entretanto, repetimos
            if ((next.isRemoved() && next.getNext() != null) || (prev != null && prev.isRemoved())) {
                continue
            }
            break

        } //while(true)
    } // fun remove

    companion object {
        val NEXT_UPDATER = AtomicReferenceFieldUpdater.newUpdater(
            LinkedNode::class.java, Any::class.java, "_next",
        )
        val PREV_UPDATER = AtomicReferenceFieldUpdater.newUpdater(
            LinkedNode::class.java, Any::class.java, "_prev",
        )
    }
}
