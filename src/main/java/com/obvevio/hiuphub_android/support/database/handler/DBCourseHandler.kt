/*
 * Finds one stored course by certificate, enrolment or purchase id through a shared first-match
 * helper, and clears all courses.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.enrolment.DBCourse
import com.orm.SugarRecord

class DBCourseHandler {

    fun getCourse(certificateId: Int): DBCourse? = first("certificate_id = ? ", certificateId)

    fun getCourseByEnrolment(enrolmentId: Int): DBCourse? = first("enrolment_id = ? ", enrolmentId)

    fun getCourseByPurchaseCourseId(purchaseCourseId: Int): DBCourse? =
        first("purchase_course_id = ? ", purchaseCourseId)

    fun deleteAllCourses() {
        SugarRecord.deleteAll(DBCourse::class.java)
    }

    /**
     * where must hold exactly one "?" placeholder, which is bound to id as text. The first
     * matching row is returned, or null when there is none.
     */
    private fun first(where: String, id: Int): DBCourse? {
        val list = SugarRecord.find(DBCourse::class.java, where, id.toString())
        return if (list != null && list.size > 0) list[0] else null
    }
}
