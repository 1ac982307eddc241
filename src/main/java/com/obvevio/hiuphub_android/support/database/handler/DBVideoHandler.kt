/*
 * Lists, clears or picks one stored video row through SugarRecord, keeping no state.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.DBVideo
import com.orm.SugarRecord

class DBVideoHandler {


    fun getAllVideos(): List<DBVideo> {
        // Rows come sorted oldest update first. getVideos below uses listAll with no ORDER BY, so
        // the row it returns need not equal this list's first.
        return SugarRecord.findWithQuery(DBVideo::class.java,"SELECT * FROM db_video ORDER BY updated_at ASC")
    }

    fun deleteAllVideos() {
        SugarRecord.deleteAll(DBVideo::class.java)

    }

    fun getVideos(): DBVideo? {
        val list = SugarRecord.listAll(DBVideo::class.java);
        if (list != null && list.size > 0) {
            return list[0]
        }
        return null
    }


}
