/*
 * Holds a document parsed from JSON like DBDocument, but with no member link and both timestamps
 * kept as millisecond Long values. Because of this, parse saves nothing and storing the record is
 * up to the caller.
 */
package com.obvevio.hiuphub_android.support.database.tables

import android.util.Log

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

class DBDocumentToAdd : SugarRecord(), Serializable {
    var documentId: Int = -1
    var name: String = ""
    /**
     * Stays 0 if parse stops before this field.
     */
    var createdAt: Long = 0
    var updatedAt: Long = 0
    var isDeleted: Boolean = false
    var isRequired: Boolean = false
    var isActive: Boolean = false

    fun parse(jsonObject: JSONObject) {
        try {
            this.documentId = JsonUtils.parseValue(jsonObject, "id", VariableConstant.INT) as Int
            this.name = JsonUtils.parseValue(jsonObject, "name", VariableConstant.STRING) as String
            this.createdAt =
                JsonUtils.parseValue(jsonObject, "created_at", VariableConstant.MILLISECOND) as Long
            this.updatedAt =
                JsonUtils.parseValue(jsonObject, "updated_at", VariableConstant.MILLISECOND) as Long
            this.isDeleted =
                JsonUtils.parseValue(jsonObject, "is_deleted", VariableConstant.BOOLEAN) as Boolean
            this.isRequired =
                JsonUtils.parseValue(jsonObject, "is_required", VariableConstant.BOOLEAN) as Boolean
            this.isActive =
                JsonUtils.parseValue(jsonObject, "is_active", VariableConstant.BOOLEAN) as Boolean
        } catch (e: JSONException) {
            // Fields read before the failure keep their values and later ones keep their defaults,
            // such as documentId staying -1 when "id" itself fails.
            Log.e("DBDocumentToAdd", "ex : ${e.message}")
        }
    }
}
