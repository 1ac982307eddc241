/*
 * Stores one enrolment as a SugarRecord row, filled from a server JSON object by parse. parse
 * reads each field through JsonUtils.parseValue and casts it. It then saves every non-null date as
 * its own record, and then builds and saves a DBCourse from the nested "course" object, keyed by
 * enrolmentId. parse never saves the enrolment itself, so the caller must call save() after it.
 */
package com.obvevio.hiuphub_android.support.database.tables.enrolment

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.database.tables.DBDate
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.obvevio.hiuphub_android.support.utils.ShowLog
import com.orm.SugarRecord
import java.io.Serializable
import org.json.JSONObject

class DBEnrolment : SugarRecord(), Serializable {

    /**
     * Stays -1 until parse reads "id"; parse also passes this value to DBCourse.parse, so the
     * course is saved with whatever id was parsed.
     */
    var enrolmentId: Int = -1

    var completedAt: DBDate? = null

    var createdAt: DBDate? = null

    var updatedAt: DBDate? = null

    var startedAt: DBDate? = null

    var succeededAt: DBDate? = null

    var failedAt: DBDate? = null

    var remindedAt: DBDate? = null

    var lastResumedAt: DBDate? = null

    var progress: Int = 0

    /**
     * Kept as text, not a number, because parse reads "score" with VariableConstant.STRING.
     */
    var score: String = ""

    var timeSpent: Int = 0

    var isStarted: Boolean = false

    var isCompleted: Boolean = false

    var isSuccessful: Boolean = false
    var isFailed: Boolean = false

    var isManual: Boolean = false

    var isActive: Boolean = false

    var isDeleted: Boolean = false

    /**
     * Expire at for course
     */
    var expireAt: DBDate? = null

    var isExpired: Boolean = false

    /**
     * Only the numeric "course_id" is kept here; parse saves the full course as a separate
     * DBCourse row.
     */
    var courseId: Int = 0

    /**
     * Fills the enrolment from JSON, saves its dates and saves the nested course.
     * Any failure is logged and stops the parse.
     */
    fun parse(jsonObject: JSONObject) {
        // Fields are set in source order, so a throw part-way leaves the earlier fields updated
        // and the later ones unchanged. For example, a failure on "progress" keeps the new dates
        // but saves none of them and skips the course.
        try {
            // Each cast is to a non-null type, so a null or differently typed result from
            // parseValue throws and jumps to the catch block.
            this.enrolmentId = JsonUtils.parseValue(jsonObject, "id", VariableConstant.INT) as Int
            this.createdAt = JsonUtils.parseValue(jsonObject, "created_at", VariableConstant.DB_DATE) as DBDate
            this.updatedAt = JsonUtils.parseValue(jsonObject, "updated_at", VariableConstant.DB_DATE) as DBDate
            this.startedAt = JsonUtils.parseValue(jsonObject, "started_at", VariableConstant.DB_DATE) as DBDate
            this.completedAt = JsonUtils.parseValue(jsonObject, "completed_at", VariableConstant.DB_DATE) as DBDate
            this.succeededAt = JsonUtils.parseValue(jsonObject, "succeeded_at", VariableConstant.DB_DATE) as DBDate
            this.failedAt = JsonUtils.parseValue(jsonObject, "failed_at", VariableConstant.DB_DATE) as DBDate
            this.remindedAt = JsonUtils.parseValue(jsonObject, "reminded_at", VariableConstant.DB_DATE) as DBDate
            this.lastResumedAt = JsonUtils.parseValue(jsonObject, "last_resumed_at", VariableConstant.DB_DATE) as DBDate
            this.progress = JsonUtils.parseValue(jsonObject, "progress", VariableConstant.INT) as Int
            this.timeSpent = JsonUtils.parseValue(jsonObject, "time_spent", VariableConstant.INT) as Int
            this.score = JsonUtils.parseValue(jsonObject, "score", VariableConstant.STRING) as String
            this.courseId = JsonUtils.parseValue(jsonObject, "course_id", VariableConstant.INT) as Int
            this.isStarted = JsonUtils.parseValue(jsonObject, "is_started", VariableConstant.BOOLEAN) as Boolean
            this.isCompleted = JsonUtils.parseValue(jsonObject, "is_completed", VariableConstant.BOOLEAN) as Boolean
            this.isSuccessful = JsonUtils.parseValue(jsonObject, "is_successful", VariableConstant.BOOLEAN) as Boolean
            this.isFailed = JsonUtils.parseValue(jsonObject, "is_failed", VariableConstant.BOOLEAN) as Boolean
            this.isManual = JsonUtils.parseValue(jsonObject, "is_manual", VariableConstant.BOOLEAN) as Boolean
            this.isActive = JsonUtils.parseValue(jsonObject, "is_active", VariableConstant.BOOLEAN) as Boolean
            this.isDeleted = JsonUtils.parseValue(jsonObject, "is_deleted", VariableConstant.BOOLEAN) as Boolean
            this.expireAt = JsonUtils.parseValue(jsonObject, "expire_at", VariableConstant.DB_DATE) as DBDate
            this.isExpired = JsonUtils.parseValue(jsonObject, "is_expired", VariableConstant.BOOLEAN) as Boolean

            // Each date is saved as its own record, and null dates are skipped by the safe call.
            createdAt?.save()
            updatedAt?.save()
            startedAt?.save()
            completedAt?.save()
            succeededAt?.save()
            failedAt?.save()
            remindedAt?.save()
            lastResumedAt?.save()
            expireAt?.save()

            // getJSONObject throws if "course" is missing or is not an object; by then the dates
            // are already saved, but no course row is written.
            val courseObject = jsonObject.getJSONObject("course")
            val dbCourse = DBCourse()
            dbCourse.parse(courseObject, enrolmentId, -1, -1)
            dbCourse.save()

        } catch (e: Exception) {
            // Only the message is logged, and a null message is written as "null".
            ShowLog.errorLog("DBEnrolment", e.message + "")
        }
    }
}
