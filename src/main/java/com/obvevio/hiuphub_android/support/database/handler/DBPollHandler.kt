/*
 * Lists or deletes stored polls through Sugar ORM. It also finds the first poll tied to an olive
 * news id, returning null if no poll matches.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBPoll
import com.orm.SugarRecord

class DBPollHandler {

  fun getAllPoll(): MutableList<DBPoll> = SugarRecord.listAll(DBPoll::class.java)

  fun deleteAllPoll() = SugarRecord.deleteAll(DBPoll::class.java)

  fun getPoll(oliveNewsId: String): DBPoll? {
    val poll = SugarRecord.find(
        DBPoll::class.java, "olive_news_id = ? ", oliveNewsId
    )
    return if (poll != null && poll.isNotEmpty()) poll[0]
    else null
  }
}
