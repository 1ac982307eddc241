/*
 * Reads poll option rows through Sugar ORM. One overload returns every option of a poll, or an
 * empty list when there are none. The other narrows the search by the option's name and returns
 * the first match or null.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBPollOption
import com.orm.SugarRecord

class DBPollOptionHandler {

  fun getAllPollOption(): MutableList<DBPollOption> = SugarRecord.listAll(DBPollOption::class.java)

  fun deleteAllPollOption() = SugarRecord.deleteAll(DBPollOption::class.java)

  fun getPollOption(pollId: Int): MutableList<DBPollOption> {
    val pollOption = SugarRecord.find(DBPollOption::class.java, "poll_id = ? ", pollId.toString())
    return if (pollOption == null || pollOption.isEmpty()) mutableListOf()
    else pollOption
  }

  /**
   * The name match is plain SQL equality, so selectedOption must equal the stored name exactly,
   * including case.
   */
  fun getPollOption(pollId: Int, selectedOption: String): DBPollOption? {
    val pollOption = SugarRecord.findWithQuery(
        DBPollOption::class.java, "SELECT * FROM db_poll_option where poll_id = ? AND name =?",
        pollId.toString(), selectedOption
    )
    return if (pollOption != null && pollOption.isNotEmpty()) pollOption[0]
    else null
  }
}
