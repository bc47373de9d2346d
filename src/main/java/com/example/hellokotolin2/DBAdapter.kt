/*
 * Wraps a writable SQLite database from DBHelper and maps rows of the tags and tag_logs tables
 * into TagDB and TagLogDB objects. The database opens in the constructor, so callers create an
 * adapter, run inserts or queries, then call close. Every read builds a query, walks the cursor
 * copying each column into a fresh object, and closes the cursor in a finally block even if
 * parsing fails. Timestamps are read back with Timestamp.valueOf from the text that DBHelper's
 * datetime defaults store.
 */
package com.example.hellokotolin2

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import java.sql.Timestamp
import java.util.ArrayList

class DBAdapter(mContext: Context) {
    /**
     * These names must match the table names created in DBHelper, since queries are built by
     * string concatenation.
     */
    val tags: String = "tags"
    val tag_logs: String = "tag_logs"
    private val userDB: DBHelper = DBHelper(mContext)
    /**
     * Fetched at construction, so DBHelper's onCreate or onUpgrade runs here on first open.
     */
    private val db: SQLiteDatabase = userDB.writableDatabase

    // タグの追加
    fun insertTag(name: String, memo: String) {

        //ContentValuesクラス使って、テーブルの列名と追加したいデータをキーバリューで設定
        val cv = ContentValues()
        cv.put("name", name)
        cv.put("memo", memo)
        // id, created_at and updated_at are left to column defaults. insertOrThrow raises an
        // SQLException instead of returning -1 when a constraint fails.
        db.insertOrThrow(tags, null, cv)
    }
    /**
     * Returns every tag in the order the query yields them. An empty table gives an empty list,
     * not null.
     */
    fun getTags_2(): ArrayList<TagDB> {
        val selectSql = "select * from " + this.tags
        var cursor = db.rawQuery(selectSql, arrayOf())

        var Result: ArrayList<TagDB> = ArrayList()

        try{
            while(cursor.moveToNext()){
                var tag: TagDB = TagDB()
                tag.id = cursor.getInt(cursor.getColumnIndex("id"))
                tag.name = cursor.getString(cursor.getColumnIndex("name"))
                tag.memo = cursor.getString(cursor.getColumnIndex("memo"))
                // valueOf needs the 'yyyy-mm-dd hh:mm:ss' text that SQLite's datetime() produces.
                // A null or differently formatted value makes it throw.
                tag.createdAt = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("created_at")))
                tag.updatedAt = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("updated_at")))
                Result.add(tag)
            }
        }finally {
            cursor.close()
        }
        return Result
    }
    fun getTag(name: String): TagDB? {
        // The name is bound as a parameter. Names are not unique in the schema, so with duplicates
        // only the first row returned is used.
        val selectSql = "select * from " + this.tags + " Where name = ?"
        var cursor = db.rawQuery(selectSql, arrayOf(name))

        var Result: TagDB? = null

        try{
            while(cursor.moveToNext()){
                var tag: TagDB = TagDB()
                tag.id = cursor.getInt(cursor.getColumnIndex("id"))
                tag.name = cursor.getString(cursor.getColumnIndex("name"))
                tag.memo = cursor.getString(cursor.getColumnIndex("memo"))
                tag.createdAt = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("created_at")))
                tag.updatedAt = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("updated_at")))
                Result = tag
                // Stops after the first row, so the loop acts as a single "if found".
                break
            }
        }finally {
            cursor.close()
        }
        // Stays null when no row matches.
        return Result
    }
    fun getTag(id: Int): TagDB? {
        // The id is an Int, so the concatenated text is only digits. For example, id 7 gives
        // "Where id = 7".
        val selectSql = "select * from " + this.tags + " Where id = " + id
        var cursor = db.rawQuery(selectSql, arrayOf())

        var Result: TagDB? = null

        try{
            while(cursor.moveToNext()){
                var tag: TagDB = TagDB()
                tag.id = cursor.getInt(cursor.getColumnIndex("id"))
                tag.name = cursor.getString(cursor.getColumnIndex("name"))
                tag.memo = cursor.getString(cursor.getColumnIndex("memo"))
                tag.createdAt = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("created_at")))
                tag.updatedAt = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("updated_at")))
                Result = tag
                break
            }
        }finally {
            cursor.close()
        }
        return Result
    }

    fun insertTagLog(tag: TagDB?, memo: String = "") {

        //ContentValuesクラス使って、テーブルの列名と追加したいデータをキーバリューで設定
        val cv = ContentValues()
        // A null tag puts a null tag_id, which the not-null rule on tag_id rejects, so
        // insertOrThrow throws.
        cv.put("tag_id", tag?.id)
        // The default empty memo still satisfies memo's not-null rule.
        cv.put("memo", memo)
        db.insertOrThrow(tag_logs, null, cv)
    }

    /**
     * Returns the log rows of all tags together. The println echoes the SQL to standard output on
     * each call.
     */
    fun getTagLogs(): ArrayList<TagLogDB> {
        val selectSql = "select * from " + this.tag_logs
        println(selectSql)
        var cursor = db.rawQuery(selectSql, arrayOf())

        var Result: ArrayList<TagLogDB> = ArrayList()

        try{
            while(cursor.moveToNext()){
                var tagLog: TagLogDB = TagLogDB()
                tagLog.id = cursor.getInt(cursor.getColumnIndex("id"))
                tagLog.tagId = cursor.getInt(cursor.getColumnIndex("tag_id"))
                tagLog.memo = cursor.getString(cursor.getColumnIndex("memo"))
                tagLog.createdAt = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("created_at")))
                tagLog.updatedAt = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("updated_at")))
                Result.add(tagLog)
            }
        }finally {
            cursor.close()
        }
        return Result
    }

    fun getTagLogs(tagId: Int): ArrayList<TagLogDB> {
        // For example, tagId 3 yields "select * from tag_logs Where tag_id = 3". A tag with no
        // logs gives an empty list.
        val selectSql = "select * from " + this.tag_logs + " Where tag_id = " + tagId
        println(selectSql)
        var cursor = db.rawQuery(selectSql, arrayOf())

        var Result: ArrayList<TagLogDB> = ArrayList()

        try{
            while(cursor.moveToNext()){
                var tagLog: TagLogDB = TagLogDB()
                tagLog.id = cursor.getInt(cursor.getColumnIndex("id"))
                tagLog.tagId = cursor.getInt(cursor.getColumnIndex("tag_id"))
                tagLog.memo = cursor.getString(cursor.getColumnIndex("memo"))
                tagLog.createdAt = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("created_at")))
                tagLog.updatedAt = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("updated_at")))
                Result.add(tagLog)
            }
        }finally {
            cursor.close()
        }
        return Result
    }

    fun getTagLogs(tagId: Int, startTime: Timestamp, endTime: Timestamp): ArrayList<TagLogDB> {
        // Both bounds are strict, so a log whose updated_at equals startTime or endTime is
        // excluded. Comparison is on SQLite's stored text, which orders correctly because
        // datetime() output has a fixed width.
        val selectSql = "select * from " + this.tag_logs + " Where tag_id = " + tagId + " And updated_at > datetime(?) And updated_at < datetime(?)"
        println(selectSql)
        // Timestamp.toString adds fractional seconds. datetime() reformats the bound text to whole
        // seconds so it matches the stored form.
        var cursor = db.rawQuery(selectSql, arrayOf(startTime.toString(), endTime.toString()))

        var Result: ArrayList<TagLogDB> = ArrayList()

        try{
            while(cursor.moveToNext()){
                var tagLog: TagLogDB = TagLogDB()
                tagLog.id = cursor.getInt(cursor.getColumnIndex("id"))
                tagLog.tagId = cursor.getInt(cursor.getColumnIndex("tag_id"))
                tagLog.memo = cursor.getString(cursor.getColumnIndex("memo"))
                tagLog.createdAt = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("created_at")))
                tagLog.updatedAt = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("updated_at")))
                Result.add(tagLog)
            }
        }finally {
            cursor.close()
        }
        return Result
    }

    // 開いたデータベースを閉じる
    fun close() {
        // Closes the database that db points to, so this adapter should not run further queries
        // afterwards.
        userDB.close()
    }
}
