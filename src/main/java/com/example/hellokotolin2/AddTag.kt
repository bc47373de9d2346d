/*
 * Shows a form for a new tag's name and memo and, when the button is pressed with a non-empty
 * name, inserts the row through DBAdapter and closes. While the activity is open, the shared
 * MainActivity.nfcMode is set to none; on destroy it goes back to read.
 */
package com.example.hellokotolin2

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class AddTag : AppCompatActivity() {
    var nameEditText : EditText? = null
    var memoEditText : EditText? = null
    var button : Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_tag)

        MainActivity.nfcMode = NfcMode.none

        this.nameEditText = findViewById(R.id.nameEditText)
        this.memoEditText = findViewById(R.id.memoEditText)

        this.button = findViewById(R.id.button)

        this.button?.setOnClickListener {
            // Only the name is required. An empty memo is stored as an empty string, which the
            // memo column's not-null rule accepts.
            if (this.nameEditText?.text.toString() == ""){
                Toast.makeText(this, "名前を入力してください", Toast.LENGTH_SHORT)
                    .show()
            }
            else {
                // Each click opens its own adapter and closes it right after the insert. If
                // insertTag throws, the close and finish lines are not reached.
                val dbAdapter : DBAdapter = DBAdapter(this)
                val name = this.nameEditText?.text.toString()
                val memo = this.memoEditText?.text.toString()
                dbAdapter.insertTag(name, memo)
                dbAdapter.close()
                this.finish()
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs whenever the activity is destroyed, whether it was saved or abandoned.
        MainActivity.nfcMode = NfcMode.read
    }
}
