/*
 * Holds one user's account profile and role flags as a Sugar ORM record, so its fields persist as
 * table columns, and the object can also be passed through Java serialization. parse fills the
 * fields from a server JSON object key by key through JsonUtils.parseValue, casting each result to
 * the field's type. Fields keep their defaults until parse assigns them, and parse never sets
 * accessToken, password or token, so they stay empty unless assigned elsewhere.
 */
package com.obvevio.hiuphub_android.support.database.tables

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.obvevio.hiuphub_android.support.utils.ShowLog
import com.orm.SugarRecord

import java.io.Serializable

import org.json.JSONObject

class DBUser: SugarRecord(), Serializable {

    /**
     * -1 marks an id that parse has not yet assigned.
     */
    var userId: Int = -1
    /**
     * Reading updatedAt or createdAt before parse has assigned it throws
     * UninitializedPropertyAccessException. This includes the case where parse failed on an
     * earlier key.
     */
    lateinit var updatedAt: DBDate
    lateinit var createdAt: DBDate
    var organisationId: Int = -1
    var accessToken: String = ""
    var userName: String = ""
    var firstName: String = ""
    var lastName: String = ""
    var email: String = ""
    var password: String = ""
    var mobileNumber: String = ""
    var countryCode: String = ""
    var isVerified: Boolean = false
    var verificationStage: Boolean = false
    var isTrainer: Boolean = false
    var isTeamAdmin: Boolean = false
    var isTeamSubAdmin: Boolean = false
    var isAdmin: Boolean = false
    var isSuperAdmin: Boolean = false
    var isSiteManager: Boolean = false
    var isSuperOrgAdmin: Boolean = false
    var isEtbAdmin: Boolean = false
    var isAuthorisingOfficer: Boolean = false
    var isAssessor: Boolean = false
    var imageKey: String = ""
    var imageUrl: String = ""
    var isMembershiActive: Boolean = false
    var isOrganisationMembershipEnabled: Boolean = false
    var token: String = ""

    var doNotShowDocumentsSection: Boolean = false
    var doNotShowAuditsSection: Boolean = false
    /**
     * This method parses the server response into this user
     * @param jsonObject : use to parse response
     */
    fun parse(jsonObject: JSONObject) {
        // The assignments run in order inside one try, so the first key whose lookup or cast fails
        // aborts the rest. For example, if "email" fails, id through last_name are already
        // assigned, while email and every later field keep their previous values.
        try {
            // Each "as" cast throws if parseValue returns a different type, and a null result also
            // fails the non-null cast. Both cases land in the catch below.
            userId = JsonUtils.parseValue(jsonObject, "id", VariableConstant.INT) as Int
            organisationId = JsonUtils.parseValue(jsonObject, "organisation_id", VariableConstant.INT) as Int
            userName = JsonUtils.parseValue(jsonObject, "username", VariableConstant.STRING) as String
            firstName = JsonUtils.parseValue(jsonObject, "first_name", VariableConstant.STRING) as String
            lastName = JsonUtils.parseValue(jsonObject, "last_name", VariableConstant.STRING) as String
            email = JsonUtils.parseValue(jsonObject, "email", VariableConstant.STRING) as String
            mobileNumber = JsonUtils.parseValue(jsonObject, "mobile_number", VariableConstant.STRING) as String
            countryCode = JsonUtils.parseValue(jsonObject, "mobile_country_code", VariableConstant.STRING) as String
            // The dates are parsed before the boolean flags, so a failure on a later flag still
            // leaves both lateinit dates initialised.
            createdAt = JsonUtils.parseValue(jsonObject, "created_at", VariableConstant.DB_DATE) as DBDate
            updatedAt = JsonUtils.parseValue(jsonObject, "updated_at", VariableConstant.DB_DATE) as DBDate
            isVerified = JsonUtils.parseValue(jsonObject, "is_verified", VariableConstant.BOOLEAN) as Boolean
            verificationStage = JsonUtils.parseValue(jsonObject, "verification_stage", VariableConstant.BOOLEAN) as Boolean
            isTrainer = JsonUtils.parseValue(jsonObject, "is_trainer", VariableConstant.BOOLEAN) as Boolean
            isTeamAdmin = JsonUtils.parseValue(jsonObject, "is_team_admin", VariableConstant.BOOLEAN) as Boolean
            isTeamSubAdmin = JsonUtils.parseValue(jsonObject, "is_team_sub_admin", VariableConstant.BOOLEAN) as Boolean
            isAdmin = JsonUtils.parseValue(jsonObject, "is_admin", VariableConstant.BOOLEAN) as Boolean
            isSuperAdmin = JsonUtils.parseValue(jsonObject, "is_super_admin", VariableConstant.BOOLEAN) as Boolean
            isSiteManager = JsonUtils.parseValue(jsonObject, "is_site_manager", VariableConstant.BOOLEAN) as Boolean
            isSuperOrgAdmin = JsonUtils.parseValue(jsonObject, "is_super_organisation_admin", VariableConstant.BOOLEAN) as Boolean
            isEtbAdmin = JsonUtils.parseValue(jsonObject, "is_etb_admin", VariableConstant.BOOLEAN) as Boolean
            isAuthorisingOfficer = JsonUtils.parseValue(jsonObject, "is_authorising_officer", VariableConstant.BOOLEAN) as Boolean
            isAssessor = JsonUtils.parseValue(jsonObject, "is_assessor", VariableConstant.BOOLEAN) as Boolean
            imageKey = JsonUtils.parseValue(jsonObject, "image_key", VariableConstant.STRING) as String
            imageUrl = JsonUtils.parseValue(jsonObject, "image_url", VariableConstant.STRING) as String
            isMembershiActive = JsonUtils.parseValue(jsonObject, "membership_active", VariableConstant.BOOLEAN) as Boolean
            isOrganisationMembershipEnabled = JsonUtils.parseValue(jsonObject, "organisation_membership_enabled", VariableConstant.BOOLEAN) as Boolean

            // These are parsed last, so any earlier failure leaves both at false on a fresh
            // instance.
            doNotShowDocumentsSection = JsonUtils.parseValue(jsonObject, "do_not_show_documents_section", VariableConstant.BOOLEAN) as Boolean
            doNotShowAuditsSection = JsonUtils.parseValue(jsonObject, "do_not_show_audits_section", VariableConstant.BOOLEAN) as Boolean

        } catch (ex: Exception){
            // The error is only logged and callers get no signal that parsing stopped partway, so
            // the user may be left half-filled.
            ShowLog.errorLog("DBUser", "${ex.message}")
        }
    }
}
