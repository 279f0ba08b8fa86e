package app.core

import java.util.TreeMap

class TableInfo(
    @JvmField
    val name: String,
    @JvmField
    val columns: Map<String, TableColumn>,
    @JvmField
    val foreignKeys: Set<TableForeignKey>,
    @JvmField
    val indices: Set<TableIndex>?
) {

    /**
     * Name, columns and foreign keys must match. Indices are compared only when both sides have
     * them, so a null on either side counts as a match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TableInfo) return false

        if (if (name != other.name) {
                false
            } else if (columns != other.columns) {
                false
            } else if (foreignKeys != other.foreignKeys) {
                false
            } else if (indices != null) {
                val otherIndices = other.indices ?: return true
                indices == otherIndices
            } else true
        ) return true

        return false
    }

    /**
     * Indices are left out of the hash because equals can ignore them; including them could give
     * equal objects different hashes.
     */
    override fun hashCode(): Int = 31 * (31 * name.hashCode() + columns.hashCode()) + foreignKeys.hashCode()

    override fun toString(): String = "TableInfo{name='" + this.name + '\'' + ", columns=" + this.columns + ", foreignKeys=" + this.foreignKeys + ", indices=" + this.indices + '}'

    companion object {
        @JvmStatic
        fun read(database: SqlDatabase, tableName: String): TableInfo {
            val columns = readColumns(database, tableName)
            val foreignKeys = readForeignKeys(database, tableName)
            val indices = readIndices(database, tableName)

            return TableInfo(tableName, columns, foreignKeys, indices)
        }

        private fun readColumns(database: SqlDatabase, tableName: String): Map<String, TableColumn> {
            database.query("PRAGMA table_info(`$tableName`)").use { cursor ->
                if (cursor.columnCount <= 0) return emptyMap()

                val nameIndex = cursor.getColumnIndex("name")
                val typeIndex = cursor.getColumnIndex("type")
                val notNullIndex = cursor.getColumnIndex("notnull")
                val pkIndex = cursor.getColumnIndex("pk")
                val defaultValueIndex = cursor.getColumnIndex("dflt_value")

                val columns: MutableMap<String, TableColumn> = LinkedHashMap()
                while (cursor.moveToNext()) {
                    val name = cursor.getString(nameIndex)
                    val type = cursor.getString(typeIndex)
                    val notNull = cursor.getInt(notNullIndex) != 0
                    val primaryKeyPosition = cursor.getInt(pkIndex)
                    val defaultValue = cursor.getString(defaultValueIndex)
                    columns[name] = TableColumn(name, primaryKeyPosition, 2, type, notNull, defaultValue)
                }

                return columns
            }
        }

        /**
         * Makes two passes over one cursor. The first pass collects every (id, seq, from, to)
         * mapping and sorts them. The second builds one TableForeignKey per id from that key's seq
         * 0 row. A composite key with id 0 spanning rows seq 0 and seq 1 yields two-element column
         * lists, in the order ForeignKeyWithSequence sorts its mappings.
         */
        private fun readForeignKeys(database: SqlDatabase, tableName: String): Set<TableForeignKey> {
            database.query("PRAGMA foreign_key_list(`$tableName`)").use { cursor ->
                val idIndex = cursor.getColumnIndex("id")
                val seqIndex = cursor.getColumnIndex("seq")
                val tableIndex = cursor.getColumnIndex("table")
                val onDeleteIndex = cursor.getColumnIndex("on_delete")
                val onUpdateIndex = cursor.getColumnIndex("on_update")
                val mappingIdIndex = cursor.getColumnIndex("id")
                val mappingSeqIndex = cursor.getColumnIndex("seq")
                val fromIndex = cursor.getColumnIndex("from")
                val toIndex = cursor.getColumnIndex("to")

                val ordered: MutableList<ForeignKeyWithSequence> = mutableListOf()
                while (cursor.moveToNext()) {
                    val id = cursor.getInt(mappingIdIndex)
                    val seq = cursor.getInt(mappingSeqIndex)
                    val from = cursor.getString(fromIndex)
                    val to = cursor.getString(toIndex)
                    ordered.add(ForeignKeyWithSequence(from, id, seq, to))
                }
                val fKeys: List<ForeignKeyWithSequence> = ordered.sorted()

                val fks: MutableSet<TableForeignKey> = mutableSetOf()
                // Rewinding to before the first row is required so the second loop's moveToNext
                // lands on row 0 again; without it, the second loop would see no rows.
                cursor.moveToPosition(-1)

                while (cursor.moveToNext()) {
                    // only the first row of each foreign key describes the key itself
                    if (cursor.getInt(seqIndex) != 0) {
                        continue
                    }

                    val id = cursor.getInt(idIndex)
                    val columnNames: MutableList<String> = mutableListOf()
                    val referenceColumnNames: MutableList<String> = mutableListOf()

                    // Every mapping is scanned for each key, so the cost grows with the number of
                    // keys times the number of mappings.
                    for (key in fKeys) {
                        if (key.id == id) {
                            columnNames.add(key.from)
                            referenceColumnNames.add(key.to)
                        }
                    }

                    val referenceTable = cursor.getString(tableIndex)
                    val onDelete = cursor.getString(onDeleteIndex)
                    val onUpdate = cursor.getString(onUpdateIndex)
                    fks.add(TableForeignKey(referenceTable, onDelete, onUpdate, columnNames, referenceColumnNames))
                }

                return fks
            }
        }

        /**
         * Keeps only indices whose origin is "c", meaning indices created by CREATE INDEX, not
         * those SQLite makes for UNIQUE or PRIMARY KEY constraints. It returns null rather than a
         * partial set when an expected column is missing.
         */
        private fun readIndices(database: SqlDatabase, tableName: String): Set<TableIndex>? {
            database.query("PRAGMA index_list(`$tableName`)").use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                val originIndex = cursor.getColumnIndex("origin")
                val uniqueIndex = cursor.getColumnIndex("unique")
                if (nameIndex == -1 || originIndex == -1 || uniqueIndex == -1) return null

                val indices: MutableSet<TableIndex> = mutableSetOf()
                while (cursor.moveToNext()) {
                    if ("c" != cursor.getString(originIndex)) continue

                    val name = cursor.getString(nameIndex)
                    val unique = cursor.getInt(uniqueIndex) == 1
                    val index: TableIndex? = readIndex(database, name, unique)
                    // One unreadable index makes the whole index set unknown.
                    if (index == null) return null

                    indices.add(index)
                }

                return indices
            }
        }

        /**
         * Rows with a negative cid, which index_xinfo uses for rowid or expression entries, are
         * skipped. TreeMaps keyed by seqno put columns and orders in index position regardless of
         * row order. For example, rows (seqno 1, "b", desc 1) and (seqno 0, "a", desc 0) give
         * columns [a, b] and orders [ASC, DESC].
         */
        private fun readIndex(database: SqlDatabase, name: String, unique: Boolean): TableIndex? {
            database.query("PRAGMA index_xinfo(`$name`)").use { cursor ->
                val seqnoIndex = cursor.getColumnIndex("seqno")
                val cidIndex = cursor.getColumnIndex("cid")
                val nameIndex = cursor.getColumnIndex("name")
                val descIndex = cursor.getColumnIndex("desc")
                if (seqnoIndex == -1 || cidIndex == -1 || nameIndex == -1 || descIndex == -1) return null

                val columnNames: MutableMap<Int, String> = TreeMap<Int, String>()
                val columnOrders: MutableMap<Int, String> = TreeMap<Int, String>()
                while (cursor.moveToNext()) {
                    val cid = cursor.getInt(cidIndex)
                    if (cid < 0) continue

                    val seqno = cursor.getInt(seqnoIndex)
                    val columnName = cursor.getString(nameIndex)
                    val desc = cursor.getInt(descIndex)
                    columnNames[seqno] = columnName
                    columnOrders[seqno] = if (desc > 0) "DESC" else "ASC"
                }
                val columns: MutableList<String> = ArrayList<String>(columnNames.values)
                val orders: MutableList<String> = ArrayList<String>(columnOrders.values)
                return TableIndex(name, unique, columns, orders)
            }
        }
    }
}
