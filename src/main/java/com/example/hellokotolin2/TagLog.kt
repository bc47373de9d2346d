/*
 * Shows the history of one tag and lets the user put the NFC write mode on for it. onCreate loads
 * the tag from the "tagId" extra through DBAdapter, then walks its logs in the reverse of the
 * order getTagLogs returns. Before each log row it adds a date-break header when getLogBreakText
 * reports one. setBreakList must run before that loop, because getLogBreakText uses breakList up
 * from the front. The write button turns on foreground dispatch and sets MainActivity's shared
 * nfcMode and writeTagName.
 */
package com.example.hellokotolin2

import android.app.PendingIntent
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Calendar

class TagLog : AppCompatActivity() {

    var mNfcAdapter: NfcAdapter? = null
    var pendingIntent: PendingIntent? = null
    var intentFilters: Array<IntentFilter>? = null
    var techLists: Array<Array<String>>? = null

    var tagLogsContainer: LinearLayout? = null
    var tagDB: TagDB? = null
    var nfcWriteButton: ImageButton? = null
    var dbAdapter: DBAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tag_log)

        mNfcAdapter =
            NfcAdapter.getDefaultAdapter(applicationContext) //アダプタ取得
        // Tags found during foreground dispatch are sent to MainActivity, not to this activity.
        pendingIntent = PendingIntent.getActivity(
            this, 0, Intent(application, MainActivity::class.java), 0
        )
        val ndef: Array<String> = arrayOf(Ndef::class.java.name)  //ndefタグを扱う
        val formatable: Array<String> = arrayOf(NdefFormatable::class.java.name)// ndefフォーマットを扱う
        // Each inner array lists techs that must all be present, and the outer array gives them as
        // alternatives, so a tag with either Ndef or NdefFormatable matches.
        techLists = arrayOf(ndef, formatable)// 対応するテクノロジーの一覧

        tagLogsContainer = findViewById(R.id.tagLogsContainer)
        nfcWriteButton = findViewById(R.id.nfcWriteButton)
        dbAdapter = DBAdapter(this)
        //渡されたidのタグを取得
        var tagId = intent.getIntExtra("tagId", 0)
        tagDB = dbAdapter?.getTag(tagId)
        setBreakList()
        findViewById<TextView>(R.id.tagName).text = tagDB?.name

        // If getTag gave back null, the !! here throws before any log is shown.
        var tagLogs = dbAdapter?.getTagLogs(tagDB?.id!!)

        for (tagLog in tagLogs!!.reversed()) {
            // A non-empty result means at least one break point has been passed since the previous
            // log, so a header goes above this row.
            val logBreakText = getLogBreakText(tagLog.updatedAt)
            if (logBreakText != "") {
                var logBreakView = layoutInflater.inflate(R.layout.break_log, null)
                tagLogsContainer?.addView(logBreakView)
                logBreakView.findViewById<TextView>(R.id.logBreakText).text = logBreakText
            }
            var logView = layoutInflater.inflate(R.layout.tag_log_item_layout, null)
            tagLogsContainer?.addView(logView)
            logView.findViewById<TextView>(R.id.logTimestamp).text =
                SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(tagLog.updatedAt)

        }

        nfcWriteButton?.setOnClickListener(View.OnClickListener {
            // Dispatch is turned on only while writing; the dialog's two close paths turn it off
            // again.
            mNfcAdapter?.enableForegroundDispatch(
                this,
                pendingIntent,
                intentFilters,
                techLists
            )//読み取りモード解除
            // Write mode is shared state on MainActivity; the 終了 button, cancelling the dialog and
            // onDestroy reset it to read.
            MainActivity.nfcMode = NfcMode.write
            MainActivity.writeTagName = tagDB!!.name
            val stateDialog = AlertDialog.Builder(this)
                .setTitle("タグを書き込みできます")
                .setPositiveButton(
                    "終了",
                    DialogInterface.OnClickListener { dialog, which ->
                        //書き込み終了時
                        MainActivity.nfcMode = NfcMode.read
                        mNfcAdapter?.disableForegroundDispatch(this)//通常モードに変更
                    })
                // Closing the dialog with back or an outside tap ends write mode as 終了 does.
                .setOnCancelListener {
                    MainActivity.nfcMode = NfcMode.read
                    mNfcAdapter?.disableForegroundDispatch(this)
                }
            stateDialog.show()
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        MainActivity.nfcMode = NfcMode.read
    }

    //日付ごとの区切り

    class CalendarAndText {
        /**
         * Holds the moment the object was made; setBreakList then moves it back, so "昨日" means
         * exactly 24 hours before setBreakList ran, not the previous calendar day.
         */
        val cal: Calendar = Calendar.getInstance()
        var text: String = ""
    }

    val breakList: ArrayList<CalendarAndText> = arrayListOf()

    /**
     * Entries are added newest to oldest, and getLogBreakText depends on that order.
     */
    fun setBreakList() {
        var data: CalendarAndText = CalendarAndText()
        data.cal.add(Calendar.DATE, -1)
        data.text = "昨日"
        breakList.add(data)
        data = CalendarAndText()
        data.cal.add(Calendar.DATE, -2)
        data.text = "一昨日"
        breakList.add(data)
        data = CalendarAndText()
        data.cal.add(Calendar.DATE, -3)
        data.text = "3日前"
        breakList.add(data)
        data = CalendarAndText()
        data.cal.add(Calendar.DATE, -7)
        data.text = "一週間前"
        breakList.add(data)
        data = CalendarAndText()
        data.cal.add(Calendar.DATE, -14)
        data.text = "二週間前"
        breakList.add(data)
        data = CalendarAndText()
        data.cal.add(Calendar.DATE, -21)
        data.text = "三週間前"
        breakList.add(data)
        data = CalendarAndText()
        data.cal.add(Calendar.MONTH, -1)
        data.text = "一か月前"
        breakList.add(data)
        data = CalendarAndText()
        data.cal.add(Calendar.MONTH, -2)
        data.text = "二か月前"
        breakList.add(data)
        data = CalendarAndText()
        data.cal.add(Calendar.MONTH, -3)
        data.text = "三か月前"
        breakList.add(data)
        data = CalendarAndText()
        data.cal.add(Calendar.YEAR, -1)
        data.text = "一年前"
        breakList.add(data)
    }


    // 既に過ぎた区切りのうち最も古いものの文字列を返し、使った区切りはリストから除く
    fun getLogBreakText(timeStamp: Timestamp): String {
        var ans = ""
        var ind = -1
        println(breakList.firstOrNull()?.text)
        for ((i, elem) in breakList.withIndex()) {
            val c = Calendar.getInstance()
            c.timeInMillis = timeStamp.time
            if (elem.cal.compareTo(c) >= 0) {
                ans = elem.text
                ind = i
                continue
            }
            println(elem.cal)
            println(elem.text)
            break
        }
        // Removes ind + 1 entries, so each header appears at most once; when ind stays -1, nothing
        // is removed.
        while (0 <= ind) {
            breakList.removeAt(0)
            ind -= 1
        }
        return ans
    }


    /**
     * Only prints a line; tags found in write mode go to MainActivity through pendingIntent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        println("afeoijfwe io l l")
    }
}
