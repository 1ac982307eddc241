/*
 * Lists or clears the stored document types that can be added, as saved by getDocumentsToAdd.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.DBDocumentToAdd
import com.orm.SugarRecord

class DBDocumentToAddHandler {

    fun getAllDocument(): MutableList<DBDocumentToAdd> = SugarRecord.listAll(DBDocumentToAdd::class.java)

    fun deleteAllDocument() {
        SugarRecord.deleteAll(DBDocumentToAdd::class.java)
    }
}
