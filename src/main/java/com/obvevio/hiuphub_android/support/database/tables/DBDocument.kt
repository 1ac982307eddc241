/*
 * Holds one document row linked to a member document id, filled from JSON and stored through Sugar
 * ORM. parse reads each field in order via JsonUtils, then saves the two DBDate rows. Saving the
 * document row itself is left to the caller.
 */
package com.obvevio.hiuphub_android.support.database.tables

import android.util.Log

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

class DBDocument : SugarRecord(), Serializable {
    var documentId: Int = -1
    var name: String = ""
    var createdAt: DBDate? = null
    var updatedAt: DBDate? = null
    var isDeleted: Boolean = false
    var isRequired: Boolean = false
    var isActive: Boolean = false
    var memberDocumentId: Int = -1

    fun parse(jsonObject: JSONObject, memberDocumentId: Int) {
        // Set before the try block, so the member link is kept even when parsing fails.
        this.memberDocumentId = memberDocumentId
        try {
            this.documentId = JsonUtils.parseValue(jsonObject, "id", VariableConstant.INT) as Int
            this.name = JsonUtils.parseValue(jsonObject, "name", VariableConstant.STRING) as String
            this.createdAt =
                JsonUtils.parseValue(jsonObject, "created_at", VariableConstant.DB_DATE) as DBDate
            this.updatedAt =
                JsonUtils.parseValue(jsonObject, "updated_at", VariableConstant.DB_DATE) as DBDate
            this.isDeleted =
                JsonUtils.parseValue(jsonObject, "is_deleted", VariableConstant.BOOLEAN) as Boolean
            this.isRequired =
                JsonUtils.parseValue(jsonObject, "is_required", VariableConstant.BOOLEAN) as Boolean
            this.isActive =
                JsonUtils.parseValue(jsonObject, "is_active", VariableConstant.BOOLEAN) as Boolean
            // Saved only after every field is read, so a failed read writes no date rows.
            this.createdAt!!.save()
            this.updatedAt!!.save()
        } catch (e: JSONException) {
            // Only JSONException is handled here. Fields assigned before the failure keep their
            // new values, and later ones keep their defaults.
            Log.e("DBDocument", "Json ex: ${e.message}")
        }
    }
}
