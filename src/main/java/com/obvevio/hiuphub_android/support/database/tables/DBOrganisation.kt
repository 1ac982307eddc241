/*
 * Maps an organisation onto a Sugar ORM table and fills it from a JSON object. parse reads each
 * key through JsonUtils.parseValue with a type tag (INT, STRING, BOOLEAN) and casts the result to
 * the field's type. It does not read created_at or updated_at, so those stay null unless set
 * elsewhere, and it does not save the record.
 */
package com.obvevio.hiuphub_android.support.database.tables

import android.util.Log

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

class DBOrganisation : SugarRecord(), Serializable{


    var organisationId: Int = 0
    var name: String? = ""
    var mobileValidationSkippable: Boolean = false
    var mobileValidationEnabled: Boolean = false
    var brandingHexDark: String = ""
    var brandingHex: String = ""
    var imageUrl: String = ""
    var backgroundUrl: String = ""

    var createdAt: DBDate? = null
    var updatedAt: DBDate? = null

    fun parse(jsonObject: JSONObject){

        // A JSONException is only logged, so a failure leaves earlier fields updated and later
        // ones at their former values, such as the false defaults of the two validation flags.
        try{
            organisationId = JsonUtils.parseValue(jsonObject, "id", VariableConstant.INT) as Int
            name = JsonUtils.parseValue(jsonObject, "name", VariableConstant.STRING) as String

            brandingHex = JsonUtils.parseValue(jsonObject, "branding_hex", VariableConstant.STRING) as String
            brandingHexDark = JsonUtils.parseValue(jsonObject, "branding_hex_dark", VariableConstant.STRING) as String

            mobileValidationEnabled = JsonUtils.parseValue(jsonObject, "mobile_validation_enabled", VariableConstant.BOOLEAN) as Boolean
            mobileValidationSkippable = JsonUtils.parseValue(jsonObject, "mobile_validation_skippable", VariableConstant.BOOLEAN) as Boolean

            imageUrl = JsonUtils.parseValue(jsonObject, "image_url", VariableConstant.STRING) as String
            backgroundUrl = JsonUtils.parseValue(jsonObject, "background_url", VariableConstant.STRING) as String
        } catch (ex: JSONException){
            Log.e("DBOrganisation", "parsing Ex: ${ex.message}")
        }

    }
}
