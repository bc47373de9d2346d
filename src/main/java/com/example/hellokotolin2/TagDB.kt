/*
 * Holds one stored tag's id, name and memo; both timestamps default to the object's creation time.
 */
package com.example.hellokotolin2

import java.sql.Timestamp

class TagDB() {
    var id = 0
    var name = ""
    var memo = ""
    var createdAt =Timestamp(System.currentTimeMillis())
    var updatedAt = Timestamp(System.currentTimeMillis())

    override fun toString(): String
    {
        return "Id:$id\nName:$name\nMemo:$memo\nCreatedAt:$createdAt\nUpdatedAt*$updatedAt"
    }
}
