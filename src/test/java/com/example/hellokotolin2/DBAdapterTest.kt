/*
 * Checks DBAdapter's queries and DBHelper's upgrade against a database that starts empty in each
 * test, so rows get ids 1, 2, 3 in insertion order. Some logs are written with raw SQL through
 * DBHelper to set their updated_at.
 */
package com.example.hellokotolin2

import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.sql.Timestamp

/** Job 6: the database calls and the rules that the other jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class DBAdapterTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun timeRangeReturnsThatTagsLogsBetweenTheTimes() {
        // Gives the tags ids 1 and 2.
        val dbAdapter = DBAdapter(app)
        dbAdapter.insertTag("鍵", "")
        dbAdapter.insertTag("財布", "")
        // insertTagLog sets no time, so raw inserts are used here to give each log a chosen
        // updated_at.
        val db = DBHelper(app).writableDatabase
        // Writes logs with ids 1 to 4: tag 1 at 01-01, 01-02 and 01-03 at 09:00, and tag 2 at
        // 01-02 10:00.
        for ((tagId, time) in listOf(1 to "2026-01-01 09:00:00", 1 to "2026-01-02 09:00:00", 2 to "2026-01-02 10:00:00", 1 to "2026-01-03 09:00:00")) {
            db.execSQL("insert into tag_logs (tag_id, memo, updated_at) values (?, '', ?)", arrayOf<Any>(tagId, time))
        }

        val logs = dbAdapter.getTagLogs(1, Timestamp.valueOf("2026-01-01 09:00:00"), Timestamp.valueOf("2026-01-03 09:00:00"))

        // Only log 2 comes back. Log 1 sits on the start bound and log 4 on the end bound, so both
        // bounds are exclusive. Log 3 is dropped for belonging to tag 2.
        assertEquals(listOf(2), logs.map { it.id })
        assertEquals(Timestamp.valueOf("2026-01-02 09:00:00"), logs[0].updatedAt)
    }

    @Test
    fun lookupsAndLogsFollowTheirRules() {
        val dbAdapter = DBAdapter(app)
        // Duplicate names are accepted, and the lookup by name returns the first one stored.
        dbAdapter.insertTag("鍵", "first")
        dbAdapter.insertTag("鍵", "second")
        dbAdapter.insertTag("財布", "")
        assertEquals("first", dbAdapter.getTag("鍵")!!.memo)
        assertNull(dbAdapter.getTag("傘"))
        assertEquals("財布", dbAdapter.getTag(3)!!.name)
        assertNull(dbAdapter.getTag(4))

        // A null tag is not skipped. It reaches the database as a row that the schema refuses.
        assertThrows(SQLiteConstraintException::class.java) { dbAdapter.insertTagLog(null) }
        dbAdapter.insertTagLog(dbAdapter.getTag(3))
        dbAdapter.insertTagLog(dbAdapter.getTag(1))
        assertEquals(listOf(3), dbAdapter.getTagLogs(3).map { it.tagId })
        // With no tag id, logs of every tag come back in insertion order.
        assertEquals(listOf(3, 1), dbAdapter.getTagLogs().map { it.tagId })
    }

    @Test
    fun openingVersion1DropsAndRecreatesBothTables() {
        // Opens the "Main" file directly, creating its folder first, so DBHelper is bypassed.
        val old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("Main").apply { parentFile!!.mkdirs() }, null)
        DBHelper(app).onCreate(old)
        old.execSQL("insert into tags (name, memo) values ('鍵', '')")
        old.execSQL("insert into tag_logs (tag_id, memo) values (1, '')")
        // Marking the file as version 1 makes the next DBHelper open run the upgrade.
        old.version = 1
        old.close()

        val dbAdapter = DBAdapter(app)

        // Both inserted rows are gone after the upgrade, and the version is raised to 2.
        assertEquals(0, dbAdapter.getTags_2().size)
        assertEquals(0, dbAdapter.getTagLogs().size)
        assertEquals(2, DBHelper(app).readableDatabase.version)
    }
}
