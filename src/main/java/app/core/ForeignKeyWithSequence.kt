/*
 * A foreign-key entry ordered by id and then by sequence, so the entries of one key sort together
 * in sequence order.
 */
package app.core

class ForeignKeyWithSequence(
    val from: String,
    val id: Int,
    val sequence: Int,
    val to: String
) : Comparable<ForeignKeyWithSequence> {
    /**
     * Orders by id, then sequence; from and to never affect order.
     */
    override fun compareTo(other: ForeignKeyWithSequence): Int {
        return (
            id -
            other.id
        ).takeIf {
            it != 0
        } ?: (sequence - other.sequence)
    }
}
