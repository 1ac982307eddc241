/*
 * Lists the media rows linked to one olive news item by its id in the news_id column, returning an
 * empty list when there are none. It can also delete every image row.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBOliveNewsImage
import com.orm.SugarRecord

class DBOliveNewsImageHandler {

  fun deleteAllOliveNewsImages() =
      SugarRecord.deleteAll(DBOliveNewsImage::class.java)

  fun getMediaList(oliveNewsId: String): MutableList<DBOliveNewsImage> {
    val oliveNewsImages: MutableList<DBOliveNewsImage>? =
      SugarRecord.find(
          DBOliveNewsImage::class.java, "news_id = ?", oliveNewsId
      )
    return if (oliveNewsImages == null || oliveNewsImages.size <= 0) mutableListOf()
    else oliveNewsImages
  }
}
