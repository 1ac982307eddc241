/*
 * Gets the first stored module of a course, or clears all modules.
 */
package com.obvevio.hiuphub_android.support.database.handler

import com.obvevio.hiuphub_android.support.database.tables.enrolment.DBCourseModule
import com.orm.SugarRecord

class DBCourseModuleHandler {

    fun getCourseModule(courseId: Int): DBCourseModule? {
        // When one course has several modules, only the first row returned is used. No match gives
        // null.
        val list = SugarRecord.find(DBCourseModule::class.java, "course_id = ? ", courseId.toString())
        return if (list != null && list.size > 0) list[0] else null
    }

    fun deleteAllCourseModule() {
        SugarRecord.deleteAll(DBCourseModule::class.java)
    }
}
