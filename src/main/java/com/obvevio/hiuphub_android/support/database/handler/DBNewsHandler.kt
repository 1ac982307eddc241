/*
 * Reads news rows through Sugar ORM, either all of them ordered by updated_at with the latest
 * first, or a single one by news_id. It can also delete them all.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.DBNews
import com.orm.SugarRecord

class DBNewsHandler {

  fun getAllNews(): MutableList<DBNews> {
    val allNews: MutableList<DBNews> =
      SugarRecord.findWithQuery(DBNews::class.java, "SELECT * FROM db_news ORDER BY updated_at DESC")
    return allNews
  }

  fun deleteAllNews() =
      SugarRecord.deleteAll(DBNews::class.java)

  fun getNews(newsId: Int): DBNews? {
    val news: MutableList<DBNews>? = SugarRecord.find(DBNews::class.java, "news_id = ? ", newsId.toString())

    // If several rows share the news_id, the first one returned is used.
    return if (news != null && news.size > 0) news[0]
    else null
  }
}
