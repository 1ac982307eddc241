/*
 * Reads and clears stored member-document rows through SugarRecord, splitting them by the
 * is_expired column into active ("0") and expired ("1") sets. It keeps no state, and each method
 * runs its own query.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.DBRecordMemberDocument
import com.orm.SugarRecord

class DBRecordMemberDocumentHandler {


    fun getAllRecordMemberDocument(): List<DBRecordMemberDocument> {
        return SugarRecord.listAll(DBRecordMemberDocument::class.java)
    }

    fun deleteAllRecordMemberDocument() {
        SugarRecord.deleteAll(DBRecordMemberDocument::class.java)

    }

    fun getActiveRecordMemberDocument(): List<DBRecordMemberDocument>{
        val list = SugarRecord.find(DBRecordMemberDocument::class.java, "is_expired = ? ", "0");
        // A null or empty result becomes a new empty ArrayList, so callers of both filters never
        // receive null.
        if (list != null && list.size > 0) {
            return list
        }
        return ArrayList()
    }

    fun getExpiredRecordMemberDocument(): List<DBRecordMemberDocument>{
        val list = SugarRecord.find(DBRecordMemberDocument::class.java, "is_expired = ? ", "1");
        if (list != null && list.size > 0) {
            return list
        }
        return ArrayList()
    }


}
