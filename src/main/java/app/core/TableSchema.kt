package app.core

/**
 * A column as PRAGMA table_info reports it. [primaryKeyPosition] is 0 outside the primary key and
 * the 1-based position inside it; [createdFrom] tells where the description came from (2: read
 * from the database).
 */
data class TableColumn(
    @JvmField val name: String,
    @JvmField val primaryKeyPosition: Int,
    @JvmField val createdFrom: Int,
    @JvmField val type: String?,
    @JvmField val notNull: Boolean,
    @JvmField val defaultValue: String?,
)

/** A foreign key: its columns paired in order with the referenced table's columns. */
data class TableForeignKey(
    @JvmField val referenceTable: String,
    @JvmField val onDelete: String,
    @JvmField val onUpdate: String,
    @JvmField val columnNames: List<String>,
    @JvmField val referenceColumnNames: List<String>,
)

/** An index made by CREATE INDEX: its columns in index order, each with "ASC" or "DESC". */
data class TableIndex(
    @JvmField val name: String,
    @JvmField val unique: Boolean,
    @JvmField val columns: List<String>,
    @JvmField val orders: List<String>,
)
