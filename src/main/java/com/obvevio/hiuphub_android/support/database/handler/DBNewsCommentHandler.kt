/*
 * Reads and clears news comment rows through Sugar ORM, either all of them or only those that
 * share an olive_news_id.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBNewsComment
import com.orm.SugarRecord

class DBNewsCommentHandler {

  fun getAllNewsComment(): MutableList<DBNewsComment> {
    val allNewsComments: MutableList<DBNewsComment>? = SugarRecord.listAll(DBNewsComment::class.java)
    return if (allNewsComments == null || allNewsComments.size <= 0) mutableListOf()
    else allNewsComments
  }

  fun deleteAllNewsComment() =
    SugarRecord.deleteAll(DBNewsComment::class.java)

  /**
   * The comments of one news item come back ordered by updated_at ascending, oldest first.
   */
  fun getAllCommentOfNews(oliveNewsId: String): MutableList<DBNewsComment> {
    val newsComments: MutableList<DBNewsComment> =
      SugarRecord.findWithQuery(
          DBNewsComment::class.java,
          "SELECT * FROM db_news_comment where olive_news_id = ? ORDER BY updated_at ASC",
          oliveNewsId
      )
    return newsComments
  }

  /**
   * Only the argument's oliveNewsId is used. The result is the first stored comment on the same
   * news item, or null when there is none.
   */
  fun getNewsComment(dbNewsComment: DBNewsComment): DBNewsComment? {
    val newsComments: MutableList<DBNewsComment>? =
      SugarRecord.find(
          DBNewsComment::class.java, "olive_news_id = ? ", dbNewsComment.oliveNewsId
      )
    return if (newsComments != null && newsComments.size > 0) newsComments[0]
    else null
  }
}
