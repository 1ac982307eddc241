/*
 * Persistable video category record that fills its fields from a server JSON object through
 * JsonUtils. parse only sets fields in memory and never saves, so the caller must store the record
 * afterwards.
 */
package com.obvevio.hiuphub_android.support.database.tables

import android.util.Log

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord

import java.io.Serializable

import org.json.JSONObject

class DBVideoCategory: SugarRecord(), Serializable {
    var videoCatId: Int = -1
    var name: String = ""
    var createdAt: DBDate? = null
    var updatedAt: DBDate? = null
    var isActive: Boolean = false
    var isDeleted: Boolean = false

    fun parse(jsonObject: JSONObject) {
        try {
            // Fields are filled in this order. If any lookup or cast throws, fields set before it
            // keep their new values and later ones keep their defaults. On a fresh object, for
            // example, a failure at "name" leaves isActive false.
            this.videoCatId = JsonUtils.parseValue(jsonObject, "id", VariableConstant.INT) as Int
            this.createdAt = JsonUtils.parseValue(jsonObject, "created_at", VariableConstant.DB_DATE) as DBDate
            this.updatedAt = JsonUtils.parseValue(jsonObject, "updated_at", VariableConstant.DB_DATE) as DBDate
            this.name = JsonUtils.parseValue(jsonObject, "name", VariableConstant.STRING) as String
            this.isActive = JsonUtils.parseValue(jsonObject, "is_active", VariableConstant.BOOLEAN) as Boolean
            this.isDeleted = JsonUtils.parseValue(jsonObject, "is_deleted", VariableConstant.BOOLEAN) as Boolean

        } catch (e: Exception) {
            Log.e("DBVideoCategory", e.message.toString())
        }

    }
}
