/*
 * Maps one member certificate JSON object, including its nested course object, onto a Sugar ORM
 * record that can also be passed around as Serializable. parse reads each field through
 * JsonUtils.parseValue with a type constant, then saves every non-null date as its own record. It
 * never saves the certificate row itself, so a caller has to save it after parse returns.
 * Certificate fields are read first and course fields second. A failure partway through therefore
 * leaves the earlier fields updated and the later ones at their previous values.
 */
package com.obvevio.hiuphub_android.support.database.tables

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

class DBMemberCertificate : SugarRecord(), Serializable {
    /**
     * Holds the id read from the JSON key "id", kept apart from the row id that SugarRecord
     * manages itself.
     */
    var certificateId = 0
    var createdAt: DBDate? = null
    var updatedAt: DBDate? = null
    var startedAt: DBDate? = null
    var completedAt: DBDate? = null
    var succeededAt: DBDate? = null
    var expiredAt: DBDate? = null
    var isStarted = false
    var isCompleted = false
    var isSuccessful = false
    var isFailed = false
    var isManual = false
    var isActive = false
    var isDeleted = false
    var isExpired = false

    /**
     * Course fields are copied flat from the nested "course" object instead of being held as a
     * separate record, so they sit in the same row as the certificate.
     */
    var courseId = 0
    var courseCreatedAt: DBDate? = null
    var courseUpdatedAt: DBDate? = null
    var courseName = ""
    var courseIsActive = false
    var courseIsDeleted = false
    var hasCertificate = false

    /**
     * A JSONException is caught and printed rather than passed to the caller, so fields assigned
     * before it keep their new values.
     */
    fun parse(jsonCertificate: JSONObject) {
        try {
            certificateId = JsonUtils.parseValue(jsonCertificate, "id", VariableConstant.INT) as Int
            createdAt = JsonUtils.parseValue(jsonCertificate, "created_at", VariableConstant.DB_DATE) as DBDate
            updatedAt = JsonUtils.parseValue(jsonCertificate, "updated_at", VariableConstant.DB_DATE) as DBDate
            startedAt = JsonUtils.parseValue(jsonCertificate, "started_at", VariableConstant.DB_DATE) as DBDate
            completedAt = JsonUtils.parseValue(jsonCertificate, "completed_at", VariableConstant.DB_DATE) as DBDate
            succeededAt = JsonUtils.parseValue(jsonCertificate, "succeeded_at", VariableConstant.DB_DATE) as DBDate
            expiredAt = JsonUtils.parseValue(jsonCertificate, "expire_at", VariableConstant.DB_DATE) as DBDate

            // Each date is saved only when present, so it has its own row before the certificate
            // holding it is saved by the caller.
            if (createdAt != null) {
                createdAt!!.save()
            }
            if (updatedAt != null) {
                updatedAt!!.save()
            }
            if (startedAt != null) {
                startedAt!!.save()
            }
            if (completedAt != null) {
                completedAt!!.save()
            }
            if (succeededAt != null) {
                succeededAt!!.save()
            }
            if (expiredAt != null) {
                expiredAt!!.save()
            }
            isStarted = JsonUtils.parseValue(jsonCertificate, "is_started", VariableConstant.BOOLEAN) as Boolean
            isCompleted = JsonUtils.parseValue(jsonCertificate, "is_completed", VariableConstant.BOOLEAN) as Boolean
            isSuccessful = JsonUtils.parseValue(jsonCertificate, "is_successful", VariableConstant.BOOLEAN) as Boolean
            isFailed = JsonUtils.parseValue(jsonCertificate, "is_failed", VariableConstant.BOOLEAN) as Boolean
            isManual = JsonUtils.parseValue(jsonCertificate, "is_manual", VariableConstant.BOOLEAN) as Boolean
            isActive = JsonUtils.parseValue(jsonCertificate, "is_active", VariableConstant.BOOLEAN) as Boolean
            isDeleted = JsonUtils.parseValue(jsonCertificate, "is_deleted", VariableConstant.BOOLEAN) as Boolean
            isExpired = JsonUtils.parseValue(jsonCertificate, "is_expired", VariableConstant.BOOLEAN) as Boolean

            // getJSONObject throws when "course" is absent or is not an object, which skips every
            // course field and both course date saves.
            val jsonCourse = jsonCertificate.getJSONObject("course")
            courseId = JsonUtils.parseValue(jsonCourse, "id", VariableConstant.INT) as Int
            courseCreatedAt = JsonUtils.parseValue(jsonCourse, "created_at", VariableConstant.DB_DATE) as DBDate
            courseUpdatedAt = JsonUtils.parseValue(jsonCourse, "updated_at", VariableConstant.DB_DATE) as DBDate
            courseName = JsonUtils.parseValue(jsonCourse, "name", VariableConstant.STRING) as String
            courseIsActive = JsonUtils.parseValue(jsonCourse, "is_active", VariableConstant.BOOLEAN) as Boolean
            courseIsDeleted = JsonUtils.parseValue(jsonCourse, "is_deleted", VariableConstant.BOOLEAN) as Boolean
            hasCertificate = JsonUtils.parseValue(jsonCourse, "has_certificate", VariableConstant.BOOLEAN) as Boolean

            // Course dates are saved last, only after every course field has been read.
            if (courseCreatedAt != null) {
                courseCreatedAt!!.save()
            }
            if (courseUpdatedAt != null) {
                courseUpdatedAt!!.save()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
