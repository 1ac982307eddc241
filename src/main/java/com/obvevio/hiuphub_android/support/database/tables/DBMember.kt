/*
 * Holds one member profile parsed from JSON and stored through Sugar ORM. parse reads the fields
 * in order and saves the two DBDate rows as soon as both are read. It then reads the totals and
 * image key. The member row itself is not saved here.
 */
package com.obvevio.hiuphub_android.support.database.tables

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord

import java.io.Serializable

import org.json.JSONObject

class DBMember: SugarRecord(), Serializable {
    var memberId: Int = -1
    var isVerified: Boolean = false
    var verificationStage: Int = 0
    var firstName: String = ""
    var lastName: String = ""
    var email: String = ""
    var userName: String = ""
    var mobileNumber: String = ""
    var mobileCountryCode: String = ""
    /**
     * Reading this before parse assigns it, or after a parse that failed before "created_at",
     * throws UninitializedPropertyAccessException.
     */
    lateinit var createdAt: DBDate
    lateinit var updatedAt: DBDate
    /**
     * Totals are kept as strings, as returned for the STRING type, not as numbers.
     */
    var documentsTotal: String = ""
    var certificatesTotal: String = ""
    var imageKey: String = ""

    fun parse(jsonObject: JSONObject) {
        try {
            this.memberId = JsonUtils.parseValue(jsonObject, "id", VariableConstant.INT) as Int
            this.isVerified =
                JsonUtils.parseValue(jsonObject, "is_verified", VariableConstant.BOOLEAN) as Boolean
            this.verificationStage = JsonUtils.parseValue(jsonObject, "verification_stage", VariableConstant.INT) as Int
            this.firstName =
                JsonUtils.parseValue(jsonObject, "first_name", VariableConstant.STRING) as String
            this.lastName =
                JsonUtils.parseValue(jsonObject, "last_name", VariableConstant.STRING) as String
            this.email = JsonUtils.parseValue(jsonObject, "email", VariableConstant.STRING) as String
            this.userName =
                JsonUtils.parseValue(jsonObject, "username", VariableConstant.STRING) as String
            this.mobileNumber =
                JsonUtils.parseValue(jsonObject, "mobile_number", VariableConstant.STRING) as String
            this.mobileCountryCode =
                JsonUtils.parseValue(jsonObject, "mobile_country_code", VariableConstant.STRING) as String
            this.createdAt =
                JsonUtils.parseValue(jsonObject, "created_at", VariableConstant.DB_DATE) as DBDate
            this.updatedAt =
                JsonUtils.parseValue(jsonObject, "updated_at", VariableConstant.DB_DATE) as DBDate
            // Saved before the remaining fields are read, so a failure at documents_total or later
            // still leaves both date rows written.
            this.createdAt.save()
            this.updatedAt.save()
            this.documentsTotal =
                JsonUtils.parseValue(jsonObject, "documents_total", VariableConstant.STRING) as String
            this.certificatesTotal =
                JsonUtils.parseValue(jsonObject, "certificates_total", VariableConstant.STRING) as String
            this.imageKey =
                JsonUtils.parseValue(jsonObject, "image_key", VariableConstant.STRING) as String
        } catch (e: Exception) {
            // Every Exception, including a failed cast, is caught and printed here, so none
            // reaches the caller and earlier fields keep their parsed values.
            e.printStackTrace()
        }
    }
}
