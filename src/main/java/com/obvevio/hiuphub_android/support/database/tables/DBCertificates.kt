/*
 * Holds one course certificate as a Sugar ORM record. parse reads its id, state flags and six
 * dates from JSON and saves each date as its own DBDate record. It then builds a DBCourse from the
 * nested "course" object, passing in the certificate's id, and saves it. parse never saves the
 * certificate itself, so the caller must save it afterwards.
 */
package com.obvevio.hiuphub_android.support.database.tables

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.database.tables.enrolment.DBCourse
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.obvevio.hiuphub_android.support.utils.ShowLog
import com.orm.SugarRecord
import java.io.Serializable
import org.json.JSONObject

class DBCertificates: SugarRecord(), Serializable {

    var certificatesId: Int = -1
    var createdAt: DBDate? = null
    var updatedAt: DBDate? = null
    var startedAt: DBDate? = null
    var completedAt: DBDate? = null
    var succeededAt: DBDate? = null
    var isStarted: Boolean = false
    var isCompleted: Boolean = false
    var isSuccessful: Boolean = false
    var isFailed: Boolean = false
    var isManual: Boolean = false
    var isActive: Boolean = false
    var isDeleted: Boolean = false
    var expiresAt: DBDate? = null
    var isExpired: Boolean = false
    var courseId: Int = -1

    /**
     * All steps run in order inside one try. A failure anywhere is logged and skips every later
     * step, so dates can stay unsaved and no DBCourse is created. A failure can be a failed cast,
     * a null date hit by "!!", or a missing "course" object.
     */
    fun parse(jsonObject: JSONObject){
        try {
            certificatesId = JsonUtils.parseValue(jsonObject, "id", VariableConstant.INT) as Int
            createdAt = JsonUtils.parseValue(jsonObject, "created_at", VariableConstant.DB_DATE) as DBDate
            updatedAt = JsonUtils.parseValue(jsonObject, "updated_at", VariableConstant.DB_DATE) as DBDate
            startedAt = JsonUtils.parseValue(jsonObject, "started_at", VariableConstant.DB_DATE) as DBDate
            completedAt = JsonUtils.parseValue(jsonObject, "completed_at", VariableConstant.DB_DATE) as DBDate
            succeededAt = JsonUtils.parseValue(jsonObject, "succeeded_at", VariableConstant.DB_DATE) as DBDate
            isStarted = JsonUtils.parseValue(jsonObject, "is_started", VariableConstant.BOOLEAN) as Boolean
            isStarted = JsonUtils.parseValue(jsonObject, "is_started", VariableConstant.BOOLEAN) as Boolean
            isCompleted = JsonUtils.parseValue(jsonObject, "is_completed", VariableConstant.BOOLEAN) as Boolean
            isSuccessful = JsonUtils.parseValue(jsonObject, "is_successful", VariableConstant.BOOLEAN) as Boolean
            isFailed = JsonUtils.parseValue(jsonObject, "is_failed", VariableConstant.BOOLEAN) as Boolean
            isManual = JsonUtils.parseValue(jsonObject, "is_manual", VariableConstant.BOOLEAN) as Boolean
            isActive = JsonUtils.parseValue(jsonObject, "is_active", VariableConstant.BOOLEAN) as Boolean
            isDeleted = JsonUtils.parseValue(jsonObject, "is_deleted", VariableConstant.BOOLEAN) as Boolean
            expiresAt = JsonUtils.parseValue(jsonObject, "expire_at", VariableConstant.DB_DATE) as DBDate
            isExpired = JsonUtils.parseValue(jsonObject, "is_expired", VariableConstant.BOOLEAN) as Boolean

            courseId = JsonUtils.parseValue(jsonObject, "course_id", VariableConstant.INT) as Int

            // The dates are saved before the course is built; a null date stops the chain at that
            // point, so dates listed after it are not saved either.
            createdAt!!.save()
            succeededAt!!.save()
            updatedAt!!.save()
            startedAt!!.save()
            completedAt!!.save()
            expiresAt!!.save()

            val course = jsonObject.getJSONObject("course")

            // Inside with, parse and save act on the new DBCourse; this@DBCertificates is needed
            // to pass the certificate's id rather than a member of the course.
            with(DBCourse()) {
                parse(course, -1, -1, this@DBCertificates.certificatesId)
                save()
            }

        } catch (e: Exception) {
            ShowLog.errorLog("DBCertificates", "${e.message}")
        }
    }
}
