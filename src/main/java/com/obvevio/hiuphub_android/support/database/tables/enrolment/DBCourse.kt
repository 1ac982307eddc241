/*
 * Builds a persistable course record from a server JSON object and attaches the enrolment,
 * purchase and certificate ids the caller already has. Parsing saves the two date records and one
 * DBCourseModule row per entry in the optional "modules" array. It never saves the course itself,
 * so the caller must call save on it afterwards. Any exception stops parsing at that point and is
 * logged instead of rethrown, leaving a partly filled object.
 */
package com.obvevio.hiuphub_android.support.database.tables.enrolment

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.database.tables.DBDate
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.obvevio.hiuphub_android.support.utils.ShowLog
import com.orm.SugarRecord

import java.io.Serializable

import org.json.JSONObject

class DBCourse: SugarRecord(), Serializable {
    var courseId: Int = -1
    var enrolmentId: Int = -1
    var purchaseCourseId: Int = -1
    var certificateId: Int = -1
    var name: String = ""
    var description: String = ""
    var moduleCount: Int = 0
    var hasCertificate: Boolean = false
    var isReviewable: Boolean = false
    var expiryMonth: Int = 0
    var imageKey: String = ""
    var imageUrl: String = ""
    var isMobileEnabled: Boolean = false
    var createdAt: DBDate? = null
    var updatedAt: DBDate? = null
    var isActive: Boolean = false
    var isDeleted: Boolean = false


    fun parse(jsonObject: JSONObject, enrolmentId: Int, purchaseCourseId: Int, certificateId: Int) {
        // These are set before the try block, so the caller-supplied ids survive even when JSON
        // parsing fails.
        this.enrolmentId = enrolmentId
        this.purchaseCourseId = purchaseCourseId
        this.certificateId = certificateId
        try {
            this.courseId = JsonUtils.parseValue(jsonObject, "id", VariableConstant.INT) as Int
            this.createdAt = JsonUtils.parseValue(jsonObject, "created_at", VariableConstant.DB_DATE) as DBDate
            this.updatedAt = JsonUtils.parseValue(jsonObject, "updated_at", VariableConstant.DB_DATE) as DBDate
            this.name = JsonUtils.parseValue(jsonObject, "name", VariableConstant.STRING) as String
            this.description = JsonUtils.parseValue(jsonObject, "description", VariableConstant.STRING) as String
            // An empty description is replaced with the placeholder "N/A". Any other text,
            // including whitespace only, is kept as it is.
            if (description == "") {
                description = "N/A"
            }
            this.isActive = JsonUtils.parseValue(jsonObject, "is_active", VariableConstant.BOOLEAN) as Boolean
            this.isDeleted = JsonUtils.parseValue(jsonObject, "is_deleted", VariableConstant.BOOLEAN) as Boolean
            this.moduleCount = JsonUtils.parseValue(jsonObject, "module_count", VariableConstant.INT) as Int
            this.hasCertificate = JsonUtils.parseValue(jsonObject, "has_certificate", VariableConstant.BOOLEAN) as Boolean
            this.isReviewable = JsonUtils.parseValue(jsonObject, "is_reviewable", VariableConstant.BOOLEAN) as Boolean
            this.expiryMonth = JsonUtils.parseValue(jsonObject, "expiry_months", VariableConstant.INT) as Int
            this.imageKey = JsonUtils.parseValue(jsonObject, "image_key", VariableConstant.STRING) as String
            this.imageUrl = JsonUtils.parseValue(jsonObject, "image_url", VariableConstant.STRING) as String
            this.isMobileEnabled = JsonUtils.parseValue(jsonObject, "is_mobile_enabled", VariableConstant.BOOLEAN) as Boolean
            // Each date is saved as its own row here, before the course row, because parse never
            // saves the course.
            createdAt!!.save()
            updatedAt!!.save()


            //modules:
            if (jsonObject.has("modules")) {
                val array = jsonObject.getJSONArray("modules")
                val arrayLength = array.length()


                // One module row is saved per array element, tagged with this course's id. A
                // three-element array saves modules for indices 0, 1 and 2. A throw partway
                // through leaves the earlier modules saved.
                for (i in 0 until arrayLength) {
                    // This local shadows the parameter. Each element must be a JSONObject, or the
                    // cast throws and ends the loop.
                    val jsonObject = array.get(i) as JSONObject
                    val dbCourseModule = DBCourseModule()
                    dbCourseModule.parse(jsonObject, courseId)
                    dbCourseModule.save()
                }
            }
        } catch (e: Exception) {
            ShowLog.errorLog("DBCourse", e.message + "")
        }
    }
}
