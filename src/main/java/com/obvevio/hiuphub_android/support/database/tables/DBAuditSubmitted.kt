/*
 * Holds one submitted-audit record from the server. parse fills its fields from JSON, then builds
 * a DBAudit from the nested "audit" object and saves it at once. This record itself is left for
 * the caller to save.
 */
package com.obvevio.hiuphub_android.support.database.tables

import android.util.Log
import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable

class DBAuditSubmitted : SugarRecord(), Serializable {
    var auditSubmittedId = -1
    var createdAt: DBDate? = null
    var updatedAt: DBDate? = null
    var submittedAt: DBDate? = null
    var isDeleted = false
    var isActive = false
    var isSubmitted = false
    var auditId = -1

    fun parse(jsonObject:JSONObject){
        try {
            this.auditSubmittedId = JsonUtils.parseValue(jsonObject, "id", VariableConstant.INT) as Int
            this.createdAt = JsonUtils.parseValue(jsonObject, "created_at", VariableConstant.DB_DATE) as DBDate
            this.updatedAt = JsonUtils.parseValue(jsonObject, "updated_at", VariableConstant.DB_DATE) as DBDate
            this.submittedAt = JsonUtils.parseValue(jsonObject, "submitted_at", VariableConstant.DB_DATE) as DBDate
            this.isDeleted = JsonUtils.parseValue(jsonObject, "is_deleted", VariableConstant.BOOLEAN) as Boolean
            this.isActive = JsonUtils.parseValue(jsonObject, "is_active", VariableConstant.BOOLEAN) as Boolean
            this.isSubmitted = JsonUtils.parseValue(jsonObject, "is_submitted", VariableConstant.BOOLEAN) as Boolean
            // audit_id is stored here as a plain int, and the nested audit object is parsed
            // separately below.
            this.auditId = JsonUtils.parseValue(jsonObject, "audit_id", VariableConstant.INT) as Int
            //audit
            val audit = jsonObject.getJSONObject("audit")
            // getJSONObject throws a JSONException when "audit" is absent. The catch then only
            // logs, so no DBAudit is saved, though every field above is already set.
            val dbAudit = DBAudit()
            dbAudit.parse(audit)
            dbAudit.save()
        } catch (e: JSONException) {
            Log.e("DBAuditSubmitted", "json ex : + " + e.message)
        }
    }
}
