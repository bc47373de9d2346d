/*
 * Drives MainActivity, AddTag and TagLog through Robolectric and reads what they show straight
 * from their views. The main list has one row per stored tag. AddTag stores a named tag and sets
 * the shared NFC mode to none while it is open. Tapping a row opens TagLog, which lists that tag's
 * logs newest first, with headings between age groups. The shared mode is reset before each test
 * because it is static.
 */
package com.example.hellokotolin2

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/** Jobs 1 to 3: the main list, adding a tag and a tag's log screen. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun resetSharedState() {
        MainActivity.nfcMode = NfcMode.read
        MainActivity.writeTagName = ""
    }

    /**
     * Starts from the launcher intent in the manifest, so the test also checks that the launcher
     * opens MainActivity.
     */
    private fun launchMain() =
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!).setup()

    /**
     * Reads each row's name and memo in the order the container holds them.
     */
    private fun rows(main: MainActivity): List<Pair<String, String>> {
        val container = main.findViewById<LinearLayout>(R.id.tagsContainer)
        return (0 until container.childCount).map {
            val row = container.getChildAt(it)
            row.findViewById<TextView>(R.id.nameText).text.toString() to row.findViewById<TextView>(R.id.memoText).text.toString()
        }
    }

    @Test
    fun launcherOpensMainListingEachStoredTagOnce() {
        assertEquals(listOf<Pair<String, String>>(), rows(launchMain().get()))

        DBAdapter(app).insertTag("鍵", "玄関")
        DBAdapter(app).insertTag("財布", "")
        val main = launchMain()
        // After pause and resume, each tag still appears once, so the list is rebuilt rather than
        // appended to.
        main.pause().resume()

        assertEquals(listOf("鍵" to "玄関", "財布" to ""), rows(main.get()))
    }

    @Test
    fun addTagStoresANamedTagAndRefusesAnEmptyName() {
        val main = launchMain()
        main.get().findViewById<View>(R.id.addTagButton).performClick()
        val started = shadowOf(main.get()).nextStartedActivity
        assertEquals(AddTag::class.java.name, started.component!!.className)
        main.pause()
        val add = Robolectric.buildActivity(AddTag::class.java, started).setup()
        // While AddTag is open the mode is none.
        assertEquals(NfcMode.none, MainActivity.nfcMode)

        // With an empty name, AddTag shows a toast, stores nothing and stays open.
        add.get().findViewById<View>(R.id.button).performClick()
        assertEquals("名前を入力してください", ShadowToast.getTextOfLatestToast())
        assertEquals(0, DBAdapter(app).getTags_2().size)
        assertFalse(add.get().isFinishing)

        add.get().findViewById<EditText>(R.id.nameEditText).setText("鍵")
        add.get().findViewById<View>(R.id.button).performClick()
        assertTrue(add.get().isFinishing)
        // Destroying AddTag after a save puts the mode back to read.
        add.pause().stop().destroy()
        assertEquals(NfcMode.read, MainActivity.nfcMode)

        // Resuming MainActivity shows the new tag, whose memo is empty.
        main.resume()
        assertEquals(listOf("鍵" to ""), rows(main.get()))
        val stored = DBAdapter(app).getTags_2().single()
        // A new tag's createdAt and updatedAt are equal.
        assertEquals(stored.createdAt, stored.updatedAt)
    }

    @Test
    fun tappingARowOpensItsLogsNewestFirstWithHeadings() {
        DBAdapter(app).insertTag("鍵", "")
        val now = System.currentTimeMillis()
        val day = 24 * 60 * 60 * 1000L
        // A time 10 days back with the hour set to 15. Minutes and seconds are kept from now.
        val afternoon = Calendar.getInstance().apply { add(Calendar.DATE, -10); set(Calendar.HOUR_OF_DAY, 15) }.timeInMillis
        val times = listOf(afternoon, now - 2 * day, now).map { Date(it) }
        val db = DBHelper(app).writableDatabase
        for (time in times) {
            // Written as "yyyy-MM-dd HH:mm:ss" text, the form that DBAdapter parses back.
            db.execSQL("insert into tag_logs (tag_id, memo, updated_at) values (1, '', ?)",
                arrayOf(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time)))
        }

        val main = launchMain().get()
        // The click target is the row's tagItemContainer, not the row itself.
        main.findViewById<LinearLayout>(R.id.tagsContainer).getChildAt(0).findViewById<View>(R.id.tagItemContainer).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(TagLog::class.java.name, started.component!!.className)
        assertEquals(1, started.getIntExtra("tagId", 0))
        val tagLog = Robolectric.buildActivity(TagLog::class.java, started).setup().get()

        assertEquals("鍵", tagLog.findViewById<TextView>(R.id.tagName).text.toString())
        val container = tagLog.findViewById<LinearLayout>(R.id.tagLogsContainer)
        val shown = (0 until container.childCount).map { (container.getChildAt(it) as TextView).text.toString() }
        val stamp = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        // Newest first, with slashes in each stamp. The log from now comes first with no heading.
        // The log from 2 days ago follows the "一昨日" heading. The log from 10 days ago follows the
        // "一週間前" heading.
        assertEquals(listOf(stamp.format(times[2]), "一昨日", stamp.format(times[1]), "一週間前", stamp.format(times[0])), shown)
    }
}
