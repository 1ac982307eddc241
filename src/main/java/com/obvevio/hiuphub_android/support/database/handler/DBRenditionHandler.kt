/*
 * Lists, clears or fetches a single stored rendition row through SugarRecord, with no state of its
 * own.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.DBRendition
import com.orm.SugarRecord

class DBRenditionHandler {


    fun getAllRendition(): List<DBRendition> {
        return SugarRecord.listAll(DBRendition::class.java)
    }

    fun deleteAllRendition() {
        SugarRecord.deleteAll(DBRendition::class.java)

    }

    /**
     * Gives the first row listAll returns, or null when the table is empty or the call yields
     * null.
     */
    fun getRendition(): DBRendition? {
        val list = SugarRecord.listAll(DBRendition::class.java);
        if (list != null && list.size > 0) {
            return list[0]
        }
        return null
    }


}
