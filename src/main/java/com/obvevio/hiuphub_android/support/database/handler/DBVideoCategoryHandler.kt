/*
 * Lists, clears or picks one stored video-category row through SugarRecord, and the handler holds
 * no state.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.DBVideoCategory
import com.orm.SugarRecord

class DBVideoCategoryHandler {


    fun getAllVideoCategories(): List<DBVideoCategory> {
        return SugarRecord.listAll(DBVideoCategory::class.java)
    }

    fun deleteAllVideosCategories() {
        SugarRecord.deleteAll(DBVideoCategory::class.java)

    }

    /**
     * Despite the plural name, this returns just the first listAll row, or null when none exist.
     */
    fun getVideoCategories(): DBVideoCategory? {
        val list = SugarRecord.listAll(DBVideoCategory::class.java);
        if (list != null && list.size > 0) {
            return list[0]
        }
        return null
    }


}
