/*
 * Carries a plain name and prints as exactly that name.
 */
package app.core

/** Names the callback a CallbackException came from. */
class CallbackKind(val name: String) {
    override fun toString(): String = name
}
