/*
 * Holds one bundle package from the server as a Sugar ORM record. parse copies JSON fields in,
 * then saves the two DBDate objects as their own records. It does not save the bundle row, so the
 * caller saves it afterwards.
 */
package com.obvevio.hiuphub_android.support.database.tables

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord
import org.json.JSONException
import org.json.JSONObject
import java.io.Serializable

class DBBundle : SugarRecord(), Serializable {

    /**
     * Defaults to 0 until parse reads the JSON "id", unlike the -1 defaults in DBAudit.
     */
    var bundleId:Int = 0
    var pubId:String = ""
    var packageName:String = ""
    var packageDesc:String = ""
    var imageUrl:String = ""
    var certificateName:String = ""
    var certificateLogoUrl:String = ""
    var price:Int = 0
    var isActive:Boolean = false
    var isDeleted:Boolean = false
    var createdAt: DBDate? = null
    var updatedAt: DBDate? = null


    /**
     * Unlike DBAudit's parse, this one does not catch a JSONException but lets it propagate. The
     * fields assigned before the failing key stay changed, and the dates stay unsaved.
     */
    @Throws(JSONException::class)
    fun parse(data: JSONObject) {
        bundleId = JsonUtils.parseValue(data, "id", VariableConstant.INT) as Int
        pubId = JsonUtils.parseValue(data, "pub_id", VariableConstant.STRING) as String
        packageName = JsonUtils.parseValue(data, "package_name", VariableConstant.STRING) as String
        packageDesc = JsonUtils.parseValue(data, "description", VariableConstant.STRING) as String
        imageUrl = JsonUtils.parseValue(data, "image", VariableConstant.STRING) as String
        price = JsonUtils.parseValue(data, "price", VariableConstant.INT) as Int
        isActive = JsonUtils.parseValue(data, "is_active", VariableConstant.BOOLEAN) as Boolean
        isDeleted = JsonUtils.parseValue(data, "is_deleted", VariableConstant.BOOLEAN) as Boolean
        createdAt = JsonUtils.parseValue(data, "created_at", VariableConstant.DB_DATE) as DBDate
        updatedAt = JsonUtils.parseValue(data, "updated_at", VariableConstant.DB_DATE) as DBDate
        certificateName = JsonUtils.parseValue(data, "certificate_name", VariableConstant.STRING) as String
        certificateLogoUrl = JsonUtils.parseValue(data, "certificate_logo_url", VariableConstant.STRING) as String

        //save sub entity
        createdAt?.save()
        // The safe calls skip a date that is null, and both saves run only after every field has
        // parsed.
        updatedAt?.save()
    }

}
