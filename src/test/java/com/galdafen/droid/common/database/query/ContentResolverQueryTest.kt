/*
 * Robolectric tests for the ContentResolverQuery builder and for WhereClause rendering, built
 * against the external video MediaStore URI. A query built from select, where and order blocks
 * exposes the values ContentResolver.query takes: a projection array, a selection with ?
 * placeholders, the matching string arguments and an order string. Each clause also renders a
 * literal sql form with its values inlined and single quotes doubled. The first test also writes
 * the query to a Parcel, reads it back, and compares the toString output of the two.
 */
package com.galdafen.droid.common.database.query

import android.os.Parcel
import android.provider.MediaStore
import com.galdafen.droid.common.database.query.clause.params.chain.Chain
import com.galdafen.droid.common.database.query.clause.params.column.Column
import com.galdafen.droid.common.database.query.clause.params.comparison.EmptyComparison
import com.galdafen.droid.common.database.query.clause.params.comparison.ListNumberComparison
import com.galdafen.droid.common.database.query.clause.params.operator.Operator
import com.galdafen.droid.common.database.query.clause.params.value.ListNumberValue
import com.galdafen.droid.common.database.query.clause.where.WhereClause
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentResolverQueryTest {

    /**
     * Only the target URI for the builder; the tests read the built strings and never run a query.
     */
    private val videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    /**
     * Builds a single clause with no chain; the action adds its comparison, and build throws
     * IllegalArgumentException when none was added.
     */
    private fun where(column: String, action: WhereClause.Builder.() -> Unit) =
        WhereClause.Builder(column, Chain.NONE, action).build()

    @Test
    fun pickerQueryBindsItsValuesAsArguments() {
        // addAndClause inside a whereColumn block joins its group, so the two where calls render
        // as two parenthesised groups joined by OR.
        val query = ContentResolverQuery.Builder(videos)
            .selectBlock { addColumn("_id"); addColumn("title", "name") }
            .whereColumn("duration") { moreThan(0); addAndClause("mime_type") { like("video/mp4") } }
            .whereColumn("title", Chain.OR) { contains("it's") }
            .orderByColumn("date_modified") { setDescending() }
            .build()

        assertArrayEquals(arrayOf("_id", "title AS name"), query.projections)
        // contains concatenates the % signs around the placeholder in SQL, so the bound value
        // needs no wildcard or quote escaping.
        assertEquals("(duration > ? AND mime_type LIKE ?) OR (title LIKE '%' || ? || '%')", query.selectionSql)
        assertArrayEquals(arrayOf("0", "video/mp4", "it's"), query.selectionArgs)
        assertEquals("date_modified DESC", query.orderBySql)

        // Written, then rewound to position 0 so CREATOR reads from the start; the check is that
        // the toString output is equal, not that each field matches.
        val parcel = Parcel.obtain()
        query.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(query.toString(), ContentResolverQuery.CREATOR.createFromParcel(parcel).toString())
        parcel.recycle()
    }

    @Test
    fun whereClausesRenderTheirGivenSql() {
        // The inline form doubles the quote in it's so the literal stays valid.
        assertEquals("title LIKE '%it''s%'", where("title") { contains("it's") }.sql)
        // the folder filter: a file in the folder has the folder's path at its start
        val endsWith = where("_data") { endsWith("/storage/emulated/0/Movies") }
        assertEquals("_data LIKE '/storage/emulated/0/Movies%'", endsWith.sql)
        // The placeholder form appends the % in SQL and binds the path as its argument.
        assertEquals("_data LIKE ? || '%'", endsWith.selectionSql)

        // A NULL comparison takes no value and binds an empty argument list, unlike a query with
        // no clauses, whose arguments are null.
        val isNull = WhereClause(Column("album"), Chain.NONE, EmptyComparison(Operator.NULL), emptyList())
        assertEquals("album IS NULL", isNull.sql)
        assertEquals(emptyList<String>(), isNull.selectionArgs)

        val between = WhereClause(Column("size"), Chain.NONE,
            ListNumberComparison(Operator.BETWEEN, ListNumberValue(listOf(1, 5))), emptyList())
        // The two list values become bounds joined by AND, and each one is bound as its own string
        // argument.
        assertEquals("size BETWEEN 1 AND 5", between.sql)
        assertEquals("size BETWEEN ? AND ?", between.selectionSql)
        assertEquals(listOf("1", "5"), between.selectionArgs)
    }

    @Test(expected = IllegalArgumentException::class)
    fun whereClauseWithoutComparisonIsRefused() {
        where("title") { }
    }

    @Test
    fun noClausesPassNoSelectionOrOrder() {
        // With no where or order blocks, selection, arguments and order stay null, which
        // ContentResolver.query reads as no filter and the default order.
        val query = ContentResolverQuery.Builder(videos).build()
        assertEquals(null, query.selectionSql)
        assertEquals(null, query.selectionArgs)
        assertEquals(null, query.orderBySql)
    }
}
