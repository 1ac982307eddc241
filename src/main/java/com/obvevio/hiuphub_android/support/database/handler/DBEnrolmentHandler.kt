/*
 * Reads and clears enrolment rows stored through Sugar ORM. It splits them into new, started and
 * completed lists using their is_started and is_completed flags, and gives a filtered list and
 * single lookups by course or enrolment id. getProgress combines the full list with the completed
 * list to give a whole-number percentage. Each call queries the database again, and the two
 * properties only re-run their getters.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.enrolment.DBEnrolment
import com.orm.SugarRecord
import kotlin.math.roundToInt

class DBEnrolmentHandler {

  /**
   * JvmName renames the generated getter, which would otherwise clash with the getAllEnrolment
   * function on the JVM. Each read runs a new query.
   */
  @get:JvmName("allValue") val allEnrolment get() = getAllEnrolment()
  @get:JvmName("progressValue") val progress get() = getProgress()

  fun getAllEnrolment(): MutableList<DBEnrolment> {
    return SugarRecord.listAll(DBEnrolment::class.java) ?: mutableListOf()
  }

  fun deleteAllEnrolment() {
    SugarRecord.deleteAll(DBEnrolment::class.java)
  }

  fun getNewEnrolments(): MutableList<DBEnrolment> {
    val newEnrolments = SugarRecord.find(
        DBEnrolment::class.java, "is_started = ? ORDER BY created_at DESC ", *arrayOf("0")
    )
    // The rows are sorted again in memory, newest createdAt first. Every returned row needs a
    // non-null createdAt, or the !! throws. Lists of zero or one row skip the sort.
    if (newEnrolments.size > 1) {
      newEnrolments.sortByDescending {
        it.createdAt!!.date
      }
    }
    return newEnrolments
  }

  fun getStartedEnrolments(): MutableList<DBEnrolment> {
    val startedEnrolments =
      SugarRecord.find(
          DBEnrolment::class.java,
          "is_started = ? AND is_completed = ? ORDER BY started_at DESC",
          *arrayOf("1", "0")
      )
    if (startedEnrolments.size > 1) {
      startedEnrolments.sortByDescending {
        it.startedAt!!.date
      }
    }
    return startedEnrolments
  }

  fun getCompletedEnrolments(): MutableList<DBEnrolment> {
    val completedEnrolments = SugarRecord.find(
        DBEnrolment::class.java, "is_completed = ? ORDER BY completed_at DESC", *arrayOf("1")
    )
    if (completedEnrolments.size > 1) {
      completedEnrolments.sortByDescending {
        it.completedAt!!.date
      }
    }
    return completedEnrolments
  }

  /**
   * Keeps rows that are active, not deleted, not expired and not successful, ordered by
   * last_resumed_at with the oldest first.
   */
  fun getFilteredEnrolment(): MutableList<DBEnrolment> {
    return SugarRecord.findWithQuery(
        DBEnrolment::class.java,
        "SELECT * FROM db_enrolment where is_active = ? AND is_deleted = ? AND is_expired = ? AND is_successful =? ORDER BY last_resumed_at ASC",
        *arrayOf("1", "0", "0", "0")
    )
  }

  fun getEnrolmentFromCourseId(courseId: Int): DBEnrolment? {
    val enrolments: MutableList<DBEnrolment>? =
      SugarRecord.find(DBEnrolment::class.java, "course_id = ? ", courseId.toString())
    return if (enrolments != null && enrolments.isNotEmpty()) enrolments[0] else null
  }

  fun getEnrolmentFromCertificateId(id: Int): DBEnrolment? {
    val enrolments: MutableList<DBEnrolment>? =
      SugarRecord.find(DBEnrolment::class.java, "enrolment_id = ? ", id.toString())
    return if (enrolments != null && enrolments.isNotEmpty()) enrolments[0] else null
  }

  fun getProgress(): Int {
    val allEnrolments = getAllEnrolment()
    val completedEnrolments = getCompletedEnrolments()
    // Both lists must be non-empty, so an empty table gives 0 and never divides by zero. Otherwise
    // 3 completed of 8 gives 37.5, which is rounded to 38.
    return if (allEnrolments.isNotEmpty() && completedEnrolments.isNotEmpty()) {
      ((getCompletedEnrolments().size.toDouble() / allEnrolments.size.toDouble()) * 100).roundToInt()
    } else {
      0
    }
  }
}
