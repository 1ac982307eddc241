/*
 * Holds one course of a bundle as a Sugar ORM record; parse fills it from JSON, reading progress
 * and time spent from the outer object and the id, name and image fields from its nested "course"
 * object.
 */
package com.obvevio.hiuphub_android.support.database.tables

import android.util.Log
import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord
import java.io.Serializable
import org.json.JSONObject

class DBBundleCourse: SugarRecord(), Serializable {

    var bundleId: Int = 0
    var courseId: Int = 0
    var name: String? = null
    var imageUrl: String? = null
    var imageKey: String? = null
    var progress: Int = 0
    var timeSpent: Int = 0

    /**
     * bundleId is assigned outside the try, so it is kept even when parsing throws; any exception
     * is logged, and fields after the failing step keep their earlier values.
     */
    fun parse(bundleId: Int, jsonObject: JSONObject){
        this.bundleId = bundleId
        try {
            this.progress = JsonUtils.parseValue(jsonObject, "progress", VariableConstant.INT) as Int
            this.timeSpent = JsonUtils.parseValue(jsonObject, "time_spent", VariableConstant.INT) as Int

            val course = jsonObject.getJSONObject("course")
            courseId = JsonUtils.parseValue(course, "id", VariableConstant.INT) as Int
            name = JsonUtils.parseValue(course, "name", VariableConstant.STRING) as String
            imageUrl = JsonUtils.parseValue(course, "image_url", VariableConstant.STRING) as String
            imageKey = JsonUtils.parseValue(course, "image_key", VariableConstant.STRING) as String
        }catch(ex: Exception){
            Log.e("DBBundleCourse", "json ex: ${ex.message}")
        }
    }

}
