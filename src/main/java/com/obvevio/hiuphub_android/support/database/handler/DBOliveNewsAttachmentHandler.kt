/*
 * Lists the attachment rows whose news_id column holds the given olive news id, or deletes every
 * attachment row, through Sugar ORM.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBOliveNewsAttachment
import com.orm.SugarRecord

class DBOliveNewsAttachmentHandler {

  fun deleteAllOliveNewsAttachment() =
      SugarRecord.deleteAll(DBOliveNewsAttachment::class.java)

  fun getAllAttachment(oliveNewsId: String): MutableList<DBOliveNewsAttachment> {
    val newsAttachments: MutableList<DBOliveNewsAttachment>? =
      SugarRecord.find(DBOliveNewsAttachment::class.java, "news_id = ? ", oliveNewsId)
    // A null result becomes an empty list, so callers can iterate without checks.
    return if (newsAttachments == null) mutableListOf()
    else newsAttachments
  }
}
