/*
 * Stand-in for an NFC tag, the device that the app reads and writes; on the test class path only.
 * It builds an android.nfc.Tag carrying Ndef with the given NDEF message, writable or read-only, whose
 * tag service keeps what the app writes onto it in `message`, so that the app's own Ndef calls run on it.
 * A tag that is not `present` (moved away) refuses writes.
 */
package com.example.hellokotolin2

import android.content.Intent
import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.lang.reflect.Proxy

class FakeNfcTag(var message: NdefMessage?, writable: Boolean, present: Boolean = true) {
    val tag: Tag

    init {
        val extras = Bundle()
        extras.putParcelable(Ndef.EXTRA_NDEF_MSG, message)
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024)
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, if (writable) Ndef.NDEF_MODE_READ_WRITE else Ndef.NDEF_MODE_READ_ONLY)
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
        val service = Proxy.newProxyInstance(INfcTag::class.java.classLoader, arrayOf(INfcTag::class.java)) { _, method, args ->
            when {
                method.name == "ndefWrite" && writable && present -> { message = args[1] as NdefMessage; 0 }
                method.name == "ndefWrite" -> -1 // a read-only tag, or one moved away, refuses with an I/O error
                method.returnType == Boolean::class.javaPrimitiveType -> true // up to date, NDEF, present
                method.returnType == Int::class.javaPrimitiveType -> 0 // success
                else -> null
            }
        } as INfcTag
        tag = Tag(byteArrayOf(4, 1, 2, 3), intArrayOf(TagTechnology.NDEF), arrayOf(extras), 1, 1L, service)
        // Robolectric's connect() does nothing, so the tag is connected to Ndef from the start.
        tag.setConnectedTechnology(TagTechnology.NDEF)
    }

    /** The intent that the system hands the app when this tag is scanned. */
    fun intent(action: String = NfcAdapter.ACTION_NDEF_DISCOVERED): Intent {
        val intent = Intent(action).putExtra(NfcAdapter.EXTRA_TAG, tag)
        message?.let { intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(it)) }
        return intent
    }
}
