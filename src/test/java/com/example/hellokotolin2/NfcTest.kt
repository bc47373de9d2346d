/*
 * Drives MainActivity and TagLog through Robolectric with FakeNfcTag intents, to check the read
 * path and the write path. MainActivity.nfcMode and writeTagName are static and survive between
 * tests, so setUp resets them. Reading a stored tag's name logs it and starts TagLog for that tag.
 * TagLog's button switches to write mode, and then the next writable tag receives the name. Both
 * activities enable foreground dispatch towards MainActivity while NFC is in use.
 */
package com.example.hellokotolin2

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 4 and 5: reading a tag that names a stored tag, and writing a tag's name onto a tag. */
@RunWith(RobolectricTestRunner::class)
class NfcTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        MainActivity.nfcMode = NfcMode.read
        MainActivity.writeTagName = ""
        // Without the NFC system feature, NfcAdapter.getDefaultAdapter gives no adapter for
        // adapter() to shadow.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // Tag id 1 is named "鍵", and every test scans or writes that name.
        DBAdapter(app).insertTag("鍵", "")
    }

    /**
     * Uses the layout the app writes: one MIME record of type text/nfclogger, an empty id, and the
     * name's bytes as payload.
     */
    private fun written(name: String) = NdefMessage(
        NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/nfclogger".toByteArray(), byteArrayOf(), name.toByteArray()))

    private fun adapter() = shadowOf(NfcAdapter.getDefaultAdapter(app))

    @Test
    fun readingAStoredTagsNameLogsItAndOpensItsLogs() {
        val scan = FakeNfcTag(written("鍵"), true).intent().setType("text/nfclogger")
        // Shows that the manifest routes an NDEF scan with this MIME type to MainActivity.
        val handler = app.packageManager.resolveActivity(scan, 0)!!.activityInfo.name
        assertEquals(MainActivity::class.java.name, handler)

        val main = Robolectric.buildActivity(MainActivity::class.java, scan).setup()
        // Exactly one log after pause and resume means resuming does not handle the launch intent
        // a second time.
        main.pause().resume()
        assertEquals(1, DBAdapter(app).getTagLogs(1).size)
        assertOpenedLogsOfTag1(main.get())

        assertSame(main.get(), adapter().enabledActivity)
        // The pending intent targets MainActivity with FLAG_ACTIVITY_SINGLE_TOP, so scans made
        // while it is in front arrive through onNewIntent.
        val dispatch = shadowOf(adapter().intent).savedIntent
        assertEquals(MainActivity::class.java.name, dispatch.component!!.className)
        assertTrue(dispatch.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
        // A TECH_DISCOVERED scan is handled like an NDEF one, raising tag 1's logs to 2.
        main.newIntent(FakeNfcTag(written("鍵"), true).intent(NfcAdapter.ACTION_TECH_DISCOVERED))
        assertEquals(2, DBAdapter(app).getTagLogs(1).size)
        assertOpenedLogsOfTag1(main.get())

        // A name that no stored tag has, and an intent with no tag, add no log and start no
        // activity.
        main.newIntent(FakeNfcTag(written("財布"), true).intent())
        main.newIntent(Intent(Intent.ACTION_VIEW))
        assertEquals(2, DBAdapter(app).getTagLogs().size)
        assertNull(shadowOf(main.get()).nextStartedActivity)

        main.pause()
        assertSame(main.get(), adapter().disabledActivity)
    }

    /**
     * nextStartedActivity consumes the recorded start, so each call checks only the latest scan.
     */
    private fun assertOpenedLogsOfTag1(main: MainActivity) {
        val started = shadowOf(main).nextStartedActivity
        assertEquals(TagLog::class.java.name, started.component!!.className)
        assertEquals(1, started.getIntExtra("tagId", 0))
        assertEquals("NFCタグを読み込みました", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun writeModeWritesTheTagNameOntoTheNextWritableTag() {
        val tagLog = Robolectric.buildActivity(TagLog::class.java, Intent(app, TagLog::class.java).putExtra("tagId", 1)).setup()
        val writeButton = tagLog.get().findViewById<View>(R.id.nfcWriteButton)
        // The click puts the tag's name into the shared write state and opens a dialog. Dispatch
        // is enabled on TagLog, yet scans are still sent to MainActivity.
        writeButton.performClick()
        assertEquals(NfcMode.write, MainActivity.nfcMode)
        assertEquals("鍵", MainActivity.writeTagName)
        assertSame(tagLog.get(), adapter().enabledActivity)
        assertEquals(MainActivity::class.java.name, shadowOf(adapter().intent).savedIntent.component!!.className)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("タグを書き込みできます", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the dismiss handling run before the reset of the mode is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(NfcMode.read, MainActivity.nfcMode)
        assertSame(tagLog.get(), adapter().disabledActivity)

        writeButton.performClick()
        // A plain launch of MainActivity leaves write mode untouched.
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        assertEquals(NfcMode.write, MainActivity.nfcMode)
        // A writable tag with no message, so whatever it holds afterwards came from the app.
        val blank = FakeNfcTag(null, true)
        Robolectric.buildActivity(MainActivity::class.java, blank.intent(NfcAdapter.ACTION_TECH_DISCOVERED)).setup()
        val record = blank.message!!.records.single()
        assertEquals(NdefRecord.TNF_MIME_MEDIA, record.tnf)
        assertEquals("text/nfclogger", String(record.type))
        assertArrayEquals(byteArrayOf(), record.id)
        assertEquals("鍵", String(record.payload))
        assertEquals("鍵をNFCタグに登録しました", ShadowToast.getTextOfLatestToast())
        assertEquals(NfcMode.read, MainActivity.nfcMode)
        // Back in read mode with no log, so a write scan is not counted as a read.
        assertEquals(0, DBAdapter(app).getTagLogs().size)
    }

    @Test
    fun writeModeLeavesAReadOnlyTagAndEndsWithTagLog() {
        val tagLog = Robolectric.buildActivity(TagLog::class.java, Intent(app, TagLog::class.java).putExtra("tagId", 1)).setup()
        val writeButton = tagLog.get().findViewById<View>(R.id.nfcWriteButton)
        writeButton.performClick()
        // A tag that is no longer present refuses the write, and write mode stays on for the next
        // tag.
        val movedAway = FakeNfcTag(written("財布"), true, present = false)
        Robolectric.buildActivity(MainActivity::class.java, movedAway.intent()).setup()
        assertEquals(NfcMode.write, MainActivity.nfcMode)
        val readOnly = FakeNfcTag(written("財布"), false)
        Robolectric.buildActivity(MainActivity::class.java, readOnly.intent()).setup()
        // A read-only tag keeps its payload. No toast is shown, yet write mode still ends.
        assertEquals("財布", String(readOnly.message!!.records.single().payload))
        assertNull(ShadowToast.getLatestToast())
        assertEquals(NfcMode.read, MainActivity.nfcMode)

        writeButton.performClick()
        // Cancelling the dialog ends write mode and disables dispatch, just as the positive button
        // does.
        ShadowDialog.getLatestDialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(NfcMode.read, MainActivity.nfcMode)
        assertSame(tagLog.get(), adapter().disabledActivity)
        writeButton.performClick()
        // Destroying TagLog while write mode is on returns the mode to read.
        tagLog.pause().stop().destroy()
        assertEquals(NfcMode.read, MainActivity.nfcMode)
    }
}
