/*
 * Reads olive news rows through Sugar ORM. It returns either the whole table, with null or empty
 * results turned into a new empty list, or the first row whose olive_news_id equals the given id,
 * or null if none matches. It can also delete them all.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBOliveNews
import com.orm.SugarRecord

class DBOliveNewsHandler {

  fun getAllOliveNews(): MutableList<DBOliveNews> {
    val allNews = SugarRecord.listAll(DBOliveNews::class.java)
    return if (allNews == null || allNews.size <= 0) mutableListOf()
    else allNews
  }

  fun deleteAllOliveNews() =
      SugarRecord.deleteAll(DBOliveNews::class.java)

  fun getNews(oliveNewsId: String): DBOliveNews? {
    val oliveNews: MutableList<DBOliveNews>? =
      SugarRecord.find(
          DBOliveNews::class.java, "olive_news_id = ? ", oliveNewsId
      )
    return if (oliveNews != null && oliveNews.size > 0) oliveNews[0]
    else null
  }
}
