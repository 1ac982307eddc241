/*
 * Builds a persistable course-module record from one element of a course's "modules" JSON array,
 * as DBCourse.parse does for each entry. Parsing fills the fields in order and saves the two date
 * records. Saving the module itself is left to the caller.
 */
package com.obvevio.hiuphub_android.support.database.tables.enrolment

import android.util.Log

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.database.tables.DBDate
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

class DBCourseModule: SugarRecord(), Serializable {
    var moduleId: Int = -1
    var courseId: Int = -1
    var moduleOrder: Int = 0
    var name: String = ""
    var descriptionMessage: String = ""
    var completionMessage: String = ""
    var duration: String = ""
    var typicalTime: String = ""
    var createdAt: DBDate? = null
    var updatedAt: DBDate? = null
    var isActive: Boolean = false
    var isDeleted: Boolean = false

    fun parse(jsonObject: JSONObject, courseId: Int) {
        try {
            this.moduleId = JsonUtils.parseValue(jsonObject, "id", VariableConstant.INT) as Int
            this.createdAt = JsonUtils.parseValue(jsonObject, "created_at", VariableConstant.DB_DATE) as DBDate
            this.updatedAt = JsonUtils.parseValue(jsonObject, "updated_at", VariableConstant.DB_DATE) as DBDate
            this.moduleOrder = JsonUtils.parseValue(jsonObject, "order", VariableConstant.INT) as Int
            // The course id stored here comes from the module JSON's "course_id" key, not from the
            // courseId argument.
            this.courseId = JsonUtils.parseValue(jsonObject, "course_id", VariableConstant.INT) as Int
            this.name = JsonUtils.parseValue(jsonObject, "name", VariableConstant.STRING) as String
            this.descriptionMessage = JsonUtils.parseValue(jsonObject, "description_message", VariableConstant.STRING) as String
            this.completionMessage = JsonUtils.parseValue(jsonObject, "completion_message", VariableConstant.STRING) as String
            this.duration = JsonUtils.parseValue(jsonObject, "duration", VariableConstant.STRING) as String
            // An empty duration becomes "N/A". typicalTime gets no such placeholder.
            if (this.duration == "") {
                duration = "N/A"
            }
            this.typicalTime = JsonUtils.parseValue(jsonObject, "typical_time", VariableConstant.STRING) as String
            this.isActive = JsonUtils.parseValue(jsonObject, "is_active", VariableConstant.BOOLEAN) as Boolean
            this.isDeleted = JsonUtils.parseValue(jsonObject, "is_deleted", VariableConstant.BOOLEAN) as Boolean
            // The dates are saved only when every earlier field parsed without throwing.
            createdAt!!.save()
            updatedAt!!.save()

        } catch (e: JSONException) {
            Log.e("DBCourseModule", "Json ex: ${e.message}")
        }
    }
}
