/*
 * Tests schema reading and statement helpers against an in-memory SQLite database that is created
 * for each test and closed afterwards. TableInfo.read is checked on a table with a composite
 * foreign key, a column default and a created index. TableInfo equality is checked when index sets
 * are only partly known. Statement wrapper return values and the ordering of
 * ForeignKeyWithSequence are covered as well.
 */
package app.core

import android.database.sqlite.SQLiteDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SqlStorageTest {
    /**
     * create(null) opens an in-memory database. JUnit makes a new test instance per test, so each
     * test starts from exactly these schema statements.
     */
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE pair (x INTEGER, y INTEGER, PRIMARY KEY (x, y))")
        execSQL(
            "CREATE TABLE child (id INTEGER PRIMARY KEY, px INTEGER NOT NULL DEFAULT 0, py INTEGER, " +
                "name TEXT, FOREIGN KEY (px, py) REFERENCES pair (x, y) ON DELETE CASCADE)"
        )
        execSQL("CREATE INDEX idx_child_name ON child (name DESC, px)")
        execSQL("CREATE TABLE tagged (id INTEGER PRIMARY KEY, tag TEXT UNIQUE)")
    }

    @After
    fun close() = db.close()

    @Test
    fun readDescribesColumnsCompositeForeignKeyAndCreatedIndex() {
        val info = TableInfo.read(SqlDatabase(db), "child")
        assertEquals(listOf("id", "px", "py", "name"), info.columns.keys.toList())
        assertEquals(TableColumn("id", 1, 2, "INTEGER", false, null), info.columns["id"])
        // The default is kept as the SQL text from the schema, so DEFAULT 0 comes back as the
        // string "0".
        assertEquals(TableColumn("px", 0, 2, "INTEGER", true, "0"), info.columns["px"])
        // One key covers both columns in declaration order. The update rule reads NO ACTION
        // because the schema gives only an ON DELETE clause.
        assertEquals(
            setOf(TableForeignKey("pair", "CASCADE", "NO ACTION", listOf("px", "py"), listOf("x", "y"))),
            info.foreignKeys,
        )
        // Both the column order and each column's sort order are kept: name DESC, and px ASC since
        // no order is given for it.
        assertEquals(
            setOf(TableIndex("idx_child_name", false, listOf("name", "px"), listOf("DESC", "ASC"))),
            info.indices,
        )
        // Indexes made by a UNIQUE constraint are left out.
        assertEquals(emptySet<TableIndex>(), TableInfo.read(SqlDatabase(db), "tagged").indices)
    }

    @Test
    fun equalityIgnoresIndicesOnlyWhenOneSideHasNone() {
        val info = TableInfo.read(SqlDatabase(db), "child")
        // null indices stands for indices that are not known.
        val unknown = TableInfo("child", info.columns, info.foreignKeys, null)
        assertEquals(info, unknown)
        assertEquals(unknown, info)
        assertEquals(info.hashCode(), unknown.hashCode())
        // An empty set is a known "no indices" and is not equal to a table that has one.
        assertNotEquals(info, TableInfo("child", info.columns, info.foreignKeys, emptySet()))
        assertNotEquals(info, TableInfo("child", info.columns, emptySet(), null))
    }

    @Test
    fun statementWrapperInsertsAndUpdates() {
        val insert = db.compileStatement("INSERT INTO pair (x, y) VALUES (?, ?)")
        insert.bindLong(1, 4)
        insert.bindLong(2, 5)
        // insertRow returns the new rowid, which is 1 for the first row of an empty table.
        assertEquals(1L, SQLiteStatementWrapper(insert).insertRow())
        db.execSQL("INSERT INTO pair (x, y) VALUES (6, 7)")
        val update = db.compileStatement("UPDATE pair SET y = y + 1 WHERE x > ?")
        update.bindLong(1, 0)
        // Both rows have x > 0, so two rows are changed.
        assertEquals(2, SQLiteStatementWrapper(update).updateOrDeleteRows())
    }

    @Test
    fun foreignKeysSortByIdThenSequenceOnly() {
        val sorted = listOf(
            ForeignKeyWithSequence("a", 2, 0, "z"),
            ForeignKeyWithSequence("b", 1, 1, "y"),
            ForeignKeyWithSequence("c", 1, 0, "x"),
        ).sorted()
        // Ordering is by id and then by sequence: c (1,0), then b (1,1), then a (2,0). The from
        // and to strings play no part.
        assertEquals(listOf("c", "b", "a"), sorted.map { it.from })
        // As a result, two keys that differ only in their strings compare as equal.
        assertEquals(0, ForeignKeyWithSequence("p", 1, 1, "q").compareTo(ForeignKeyWithSequence("r", 1, 1, "s")))
    }
}
