/*
 * Holds one log row of a tag: its ids, a memo and two timestamps. init sets both timestamps to the
 * moment of construction, and toString joins the fields on separate lines.
 */
package com.example.hellokotolin2

import java.sql.Timestamp

class TagLogDB {
    var id: Int = 0
    var tagId: Int = 0
    var memo: String = ""
    var createdAt: Timestamp
    var updatedAt: Timestamp

    init {
        createdAt = Timestamp(System.currentTimeMillis())
        updatedAt = Timestamp(System.currentTimeMillis())
    }


    override fun toString(): String {
        return "Id:" + this.id + "\n" +
                "Name:" + this.tagId + "\n" +
                "Memo:" + this.memo + "\n" +
                "CreatedAt:" + this.createdAt + "\n" +
                "UpdatedAt*" + this.updatedAt

    }

}
