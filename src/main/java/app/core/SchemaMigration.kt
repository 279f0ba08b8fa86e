package app.core

class SchemaMigration(
    val from: String,
    val endingVersion: Int,
    val endingVersionMinor: Int,
    val to: String
) : Comparable<SchemaMigration> {
    /**
     * Orders by endingVersion, then endingVersionMinor; from and to never affect order.
     */
    override fun compareTo(other: SchemaMigration): Int {
        return (
            endingVersion -
            other.endingVersion
        ).takeIf {
            it != 0
        } ?: (endingVersionMinor - other.endingVersionMinor)
    }
}
