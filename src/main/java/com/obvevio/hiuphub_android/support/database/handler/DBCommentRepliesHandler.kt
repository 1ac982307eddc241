/*
 * Fetches the stored replies under one parent comment, and clears replies.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBCommentReplies
import com.orm.SugarRecord

class DBCommentRepliesHandler {

    fun getRepliesOnComment(mediaNewsClientCommentId: String): MutableList<DBCommentReplies> {
        // parent_comment_id is compared with the id string as given. No rows gives an empty list,
        // not null.
        val list = SugarRecord.find(
            DBCommentReplies::class.java, "parent_comment_id = ? ", mediaNewsClientCommentId
        )
        return if (list == null || list.isEmpty()) mutableListOf() else list
    }

    /**
     * Takes no comment id and deletes every DBCommentReplies row.
     */
    fun deleteRepliesOnComment() {
        SugarRecord.deleteAll(DBCommentReplies::class.java)
    }
}
