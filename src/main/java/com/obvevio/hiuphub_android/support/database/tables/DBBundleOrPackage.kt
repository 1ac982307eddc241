/*
 * Holds a member's package as a Sugar ORM record, filled by parse from JSON with member fields at
 * the top level and package id, name and image in a nested "package_detail" object.
 */
package com.obvevio.hiuphub_android.support.database.tables

import android.util.Log
import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord
import java.io.Serializable
import org.json.JSONException
import org.json.JSONObject

class DBBundleOrPackage: SugarRecord(), Serializable {

    var memberPackageId: Int = -1
    var memberPackageCreatedDate: DBDate? = null
    var packageCourseCount: Int = 0
    var packageId: Int = -1
    var packageName: String = ""
    var packageImage: String = ""
    var packageDescription: String = ""

    /**
     * Only JSONException is caught, so a failed "as" cast throws an exception that escapes parse
     * to the caller; fields set before a caught failure keep their new values.
     */
    fun parse(jsonObject: JSONObject){
        try {
            memberPackageId = JsonUtils.parseValue(jsonObject, "member_package_id",
                VariableConstant.INT) as Int
            memberPackageCreatedDate = JsonUtils.parseValue(jsonObject,
                "member_package_created_date", VariableConstant.DB_DATE) as DBDate
            packageCourseCount = JsonUtils.parseValue(jsonObject, "package_course_count",
                VariableConstant.INT) as Int

            // getJSONObject throws JSONException when "package_detail" is missing or not an
            // object, so the package fields after it keep their previous values.
            val packageDetail = jsonObject.getJSONObject("package_detail")
            packageId = JsonUtils.parseValue(packageDetail, "package_id", VariableConstant.INT) as Int
            packageName = JsonUtils.parseValue(packageDetail, "package_name", VariableConstant.STRING) as String
            packageImage = JsonUtils.parseValue(packageDetail, "package_image", VariableConstant.STRING) as String
            packageDescription = JsonUtils.parseValue(jsonObject, "package_description", VariableConstant.STRING) as String

        }catch(ex: JSONException){
            Log.e("DBBundle", "parsing ex: ${ex.message}")
        }

    }

}
