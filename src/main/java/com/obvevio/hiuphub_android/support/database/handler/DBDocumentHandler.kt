/*
 * Finds a stored document by its document id, or clears them all.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.DBDocument
import com.orm.SugarRecord

class DBDocumentHandler {

    fun getParticularDocument(documentId: Int): DBDocument? {
        // The first row found wins, and no row gives null.
        val list = SugarRecord.find(DBDocument::class.java, "document_id = ? ", documentId.toString())
        return if (list != null && list.size > 0) list[0] else null
    }

    fun deleteAllDocument() {
        SugarRecord.deleteAll(DBDocument::class.java)
    }
}
