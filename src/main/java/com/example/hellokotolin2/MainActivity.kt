/*
 * Lists the stored tags and handles NFC tags scanned while this activity is in front: it either
 * logs a tag found by its record payload or writes a name onto the tag as a MIME record. onCreate
 * builds the views, the DBAdapter and the dispatch parameters. onResume turns on foreground
 * dispatch and rebuilds the list, and onPause turns dispatch off. Scans reach onNewIntent, and the
 * launching intent is checked again on each resume; both paths choose readTag or writeTag from the
 * mode held in the companion object.
 */
package com.example.hellokotolin2

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.FormatException
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.os.Bundle
import android.util.Log
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import java.io.IOException

class MainActivity : AppCompatActivity() {
    private lateinit var userDB: DBAdapter

    private var mNfcAdapter: NfcAdapter? = null
    private var pendingIntent: PendingIntent? = null
    /**
     * Each inner array is one alternative, so a tag qualifies for dispatch if it offers Ndef or
     * NdefFormatable.
     */
    private var techLists: Array<Array<String>>? = null
    private var intentFilters: Array<IntentFilter>? = null

    private var addTagButton: ImageButton? = null
    private var tagsContainer: LinearLayout? = null

    // TODO: 動的にViewインスタンス化にしたい
    @SuppressLint("PrivateResource", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        addTagButton = findViewById(R.id.addTagButton)
        addTagButton?.setOnClickListener{
            val intent = Intent(application, AddTag::class.java)
            startActivity(intent)
        }

        tagsContainer = findViewById(R.id.tagsContainer)
        userDB = DBAdapter(this)

        // The pending intent points back at this activity with SINGLE_TOP, so a scan delivered
        // while it is on top arrives in onNewIntent rather than starting a second instance.
        val intent = Intent(this, javaClass)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        pendingIntent = PendingIntent.getActivity(
            this, 0, intent, 0
        )

        val techList1 = arrayOf(Ndef::class.java.name)

        val techList2 = arrayOf(NdefFormatable::class.java.name)

        techLists = arrayOf(techList1, techList2)

        // This returns null on a device without NFC, and the safe calls on mNfcAdapter then skip
        // enabling and disabling dispatch.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this.applicationContext)
    }

    /**
     * These are kept in the companion object, so the mode and name are shared by every instance
     * and outlive any single one.
     */
    companion object {
        // 状態保持
        var nfcMode = NfcMode.read
        /**
         * This is written as the record payload while nfcMode is write, and readTag later looks
         * tags up by that same string.
         */
        var writeTagName = ""
    }

    override fun onResume() {
        super.onResume()
        mNfcAdapter?.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists)

        // View表示更新
        tagsContainer?.removeAllViews()
        // The container is emptied first so each resume rebuilds the list without duplicating
        // rows.
        for (tag in userDB.getTags_2()) {
            var layout = layoutInflater.inflate(R.layout.tag_item_layout, null)
            tagsContainer?.addView(layout)
            layout.findViewById<TextView>(R.id.nameText).text = tag.name
            layout.findViewById<TextView>(R.id.memoText).text = tag.memo
            // TODO:詳細
            layout.findViewById<LinearLayout>(R.id.tagItemContainer).setOnClickListener {
                var itt = Intent(application, TagLog::class.java)
                itt.putExtra("tagId", tag.id)
                startActivity(itt)
            }
        }

        // TODO:画面の状態を変える工夫
        when (nfcMode) {
            NfcMode.read -> {
                readTag(this.intent)
            }
            NfcMode.write -> {
                writeTag(writeTagName, this.intent)
            }
            else -> {
                println("nothing nfc")
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        when (nfcMode) {
            NfcMode.read -> {
                readTag(intent)
            }
            NfcMode.write -> {
                writeTag(writeTagName, intent)
            }
            else -> {
                println("nothing nfc")
            }
        }
    }

    /**
     * Only tags with Ndef whose NDEF messages arrived already parsed in the extra are handled.
     * Every record of every message is tried as a lookup key, and each match logs a scan, opens
     * TagLog for that tag and shows a toast.
     */
    fun readTag(intent: Intent) {
        if (intent.action == NfcAdapter.ACTION_TECH_DISCOVERED || intent.action == NfcAdapter.ACTION_NDEF_DISCOVERED) {
            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)

            tag ?: return
            // A tag that offers only NdefFormatable stops here, even though it passed the dispatch
            // filter.
            Ndef.get(tag) ?: return

            val rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
            rawMessages ?: return

            val messages = arrayOfNulls<NdefMessage>(rawMessages.size)
            for (i in rawMessages.indices) {
                messages[i] = rawMessages[i] as NdefMessage?
                if (messages[i] != null) {
                    for (record in messages[i]?.records!!) {
                        Log.d("TAG", "TNF" + record.tnf)
                        Log.d("TAG", "Type:" + String(record.type))
                        Log.d("TAG", "payload:" + String(record.payload))

                        // The payload is decoded as UTF-8, as writeTag encodes it, so a tag
                        // written with "Door" is looked up as "Door". The record type is not
                        // checked, so any record whose payload equals a stored key matches.
                        val tag = userDB.getTag(String(record.payload))
                        if (tag != null) {
                            // TODO: intentのタグ付きの分岐
                            userDB.insertTagLog(tag)

                            // TODO: modalで「このタグが読み込まれました」など
                            var itt = Intent(application, TagLog::class.java)
                            itt.putExtra("tagId", tag.id)
                            startActivity(itt)

                            println("read tag")

                            // 一度読み込みのintentを「ない」ようにする
                            intent.action = ""

                            // Clearing the action does not end the loop, so a later record that
                            // also matches is logged and opens TagLog again.
                            Toast.makeText(
                                this, "NFCタグを読み込みました",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one record with TNF_MIME_MEDIA, type text/nfclogger, an empty id and the UTF-8 bytes
     * of text as payload, and replaces the tag's whole NDEF message with it; "Door" becomes a
     * 4-byte payload.
     */
    fun writeTag(text: String, intent: Intent) {
        println("write tag")
        // Once a tag with Ndef is scanned, the mode returns to read even when nothing was written,
        // so each write request covers one tag. Other intents, and a write that fails (the tag moved
        // away, an I/O or a format error), keep write mode for the next tag.
        if (intent.action == NfcAdapter.ACTION_TECH_DISCOVERED || intent.action == NfcAdapter.ACTION_NDEF_DISCOVERED) {
            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            tag ?: return

            val ndef = Ndef.get(tag)
            ndef ?: return

            if (ndef.isWritable) {
                val mime = "text/nfclogger"
                val typeByte = mime.toByteArray()
                val id = byteArrayOf()
                val msg = text.toByteArray()

                val record = NdefRecord(
                    NdefRecord.TNF_MIME_MEDIA, typeByte,
                    id, msg
                )

                val ndefMessage = NdefMessage(record)
                // connect must come before the write, and the finally block closes the connection
                // whether the write succeeds or throws.
                try {
                    ndef.connect()
                    ndef.writeNdefMessage(ndefMessage)
                } catch (e: IOException) {
                    return
                } catch (e: FormatException) {
                    return
                } finally {
                    ndef.close()
                }
                Toast.makeText(
                    this, "${text}をNFCタグに登録しました",
                    Toast.LENGTH_SHORT
                ).show()
                // 一度読み込みのintentを「ない」ようにする
                intent.action = ""
            }
            // 読み込み状態に戻す
            nfcMode = NfcMode.read
        }
    }


    /**
     * Dispatch is turned off before super.onPause, because foreground dispatch may only stay
     * enabled while the activity is resumed.
     */
    override fun onPause() {
        mNfcAdapter?.disableForegroundDispatch(this)
        super.onPause()
    }
}
