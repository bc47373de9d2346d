/*
 * Defines the "Main" SQLite database at schema version 2 with a tags table and a tag_logs table
 * whose tag_id holds a tag's id. When the stored version differs from 2, onUpgrade drops both
 * tables and recreates them, discarding all stored rows.
 */
package com.example.hellokotolin2

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DBHelper(var mContext: Context) :
    SQLiteOpenHelper(mContext, "Main", null, 2) {
    val tags: String = "tags"
    val tag_logs: String = "tag_logs"
    override fun onCreate(db: SQLiteDatabase?){
        // The timestamp defaults store local time as text when a row is inserted. Nothing in these
        // files changes updated_at afterwards.
        db?.execSQL(
            "CREATE TABLE " + tags
                    +" ( id INTEGER PRIMARY KEY AUTOINCREMENT, name text not null, memo text not null,created_at TIMESTAMP DEFAULT (datetime(CURRENT_TIMESTAMP,'localtime')),updated_at TIMESTAMP DEFAULT (datetime(CURRENT_TIMESTAMP,'localtime')));")
        db?.execSQL("CREATE TABLE " + tag_logs
                    +" ( id INTEGER PRIMARY KEY AUTOINCREMENT, tag_id INTEGER not null,memo text not null, created_at TIMESTAMP DEFAULT (datetime(CURRENT_TIMESTAMP,'localtime')),updated_at TIMESTAMP DEFAULT (datetime(CURRENT_TIMESTAMP,'localtime')));")
    }
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int){
        // Runs for any old version without migrating data.
        db?.execSQL("DROP TABLE IF EXISTS " +tags +";")
        db?.execSQL("DROP TABLE IF EXISTS " +tag_logs +";")
        onCreate(db)
    }
}
