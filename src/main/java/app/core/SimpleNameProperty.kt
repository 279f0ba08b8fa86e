/*
 * A property reference whose get returns the simple name of the receiver's runtime class, and
 * throws when the receiver is null.
 */
package app.core

import kotlin.jvm.internal.PropertyReference0Impl

class SimpleNameProperty(
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int
) : PropertyReference0Impl(receiver, owner, name, signature, flags) {
    override fun get(): Any? = this.receiver!!::class.java.simpleName
}
