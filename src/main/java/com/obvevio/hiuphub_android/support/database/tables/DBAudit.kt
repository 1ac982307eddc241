/*
 * Holds one audit as a Sugar ORM record that can also be Java-serialized. parse copies fields into
 * it from a server JSON object but does not save it, so the caller must save it.
 */
package com.obvevio.hiuphub_android.support.database.tables

import android.util.Log
import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable

class DBAudit : SugarRecord(), Serializable {

    /**
     * Stays -1 until parse sets it from the JSON "id", and it is separate from the ORM's own row
     * id.
     */
    var auditId = -1
    var name :String = ""
    var createdAt :DBDate? = null
    var updatedAt :DBDate? = null
    var isDeleted = false
    var isPublished = false
    var isActive = false

     /**
      * Fields are assigned in order. A JSONException stops at the failing key and is only logged,
      * so earlier fields keep their parsed values and later ones keep their defaults.
      */
     fun parse(jsonObject: JSONObject){
        try {
            auditId = JsonUtils.parseValue(jsonObject, "id", VariableConstant.INT) as Int
            name = JsonUtils.parseValue(jsonObject, "name", VariableConstant.STRING) as String
            createdAt = JsonUtils.parseValue(jsonObject, "created_at", VariableConstant.DB_DATE) as DBDate
            updatedAt = JsonUtils.parseValue(jsonObject, "updated_at", VariableConstant.DB_DATE) as DBDate
            isDeleted = JsonUtils.parseValue(jsonObject, "is_deleted", VariableConstant.BOOLEAN) as Boolean
            isPublished = JsonUtils.parseValue(jsonObject, "is_published", VariableConstant.BOOLEAN) as Boolean
            isActive = JsonUtils.parseValue(jsonObject, "is_active", VariableConstant.BOOLEAN) as Boolean

        } catch (e: JSONException) {
            Log.e("DBAudit ", "JsonEX: " + e.message)
        }
    }
}
