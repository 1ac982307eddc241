/*
 * Reads and clears member document rows through Sugar ORM. The active and expired lists use raw
 * SQL filtered on is_expired and ordered by updated_at, most recent first, and return an empty
 * list instead of null. getCompletedDocument counts the rows whose is_expired flag is "1" and
 * returns that count, or 0 when none match.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.DBMemberDocument
import com.orm.SugarRecord

class DBMemberDocumentHandler {

  fun getAllDocument(): MutableList<DBMemberDocument> =
    SugarRecord.listAll(DBMemberDocument::class.java)

  fun deleteAllDocument() =
    SugarRecord.deleteAll(DBMemberDocument::class.java)

  fun getActiveMemberDocument(): MutableList<DBMemberDocument> {
    // The two string pieces join with a doubled space before where, which SQLite ignores.
    val memberDocuments = SugarRecord.findWithQuery(
        DBMemberDocument::class.java,
        "SELECT * FROM db_member_document " + " where is_expired = ? ORDER BY updated_at DESC",
        *arrayOf("0")
    )
    return if (memberDocuments == null || memberDocuments.size <= 0) mutableListOf()
    else memberDocuments
  }


  fun getExpiredMemberDocument(): MutableList<DBMemberDocument> {
    val memberDocuments = SugarRecord.findWithQuery(
        DBMemberDocument::class.java,
        "SELECT * FROM db_member_document " + " where is_expired = ? ORDER BY updated_at DESC",
        *arrayOf("1")
    )
    return if (memberDocuments == null || memberDocuments.size <= 0) mutableListOf()
    else memberDocuments
  }

  fun getCompletedDocument(): Int {
    val completedDocuments = SugarRecord.find(
        DBMemberDocument::class.java, "is_expired = ? ", *arrayOf("1")
    )

    return if (completedDocuments != null && completedDocuments.size > 0) completedDocuments.size
    else 0
  }
}
