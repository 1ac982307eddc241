/*
 * Maps one purchase-course JSON object onto this SugarRecord entity. It also parses the nested
 * course into its own DBCourse row and saves that row. parse never saves this entity, so the
 * caller must save it afterwards. The dates are assigned here but not saved, and quantity is never
 * read, so it stays -1.
 */
package com.obvevio.hiuphub_android.support.database.tables

import android.util.Log

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.database.tables.enrolment.DBCourse
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

class DBPurchaseCourse : SugarRecord(), Serializable {

    var purchaseCourseId: Int = -1
    var createdAt: DBDate? = null
    var updatedAt: DBDate? = null
    var courseId: Int = -1
    var isActive: Boolean = false
    var isDeleted: Boolean = false
    var isPurchasable: Boolean = false
    var isAutoEnrollable: Boolean = false
    var quantity : Int = -1
    var used : Boolean = false
    var available : Boolean = false
    var price : Int = -1


    /**
     * Fields are set in order, so a JSONException partway keeps the earlier values and leaves the
     * later ones at their defaults. Only JSONException is caught, so any other exception, such as
     * a failed cast, reaches the caller.
     */
    fun parse(jsonObject: JSONObject) {
        try {
            purchaseCourseId = JsonUtils.parseValue(jsonObject, "id", VariableConstant.INT) as Int
            createdAt = JsonUtils.parseValue(jsonObject, "created_at", VariableConstant.DB_DATE) as DBDate
            updatedAt = JsonUtils.parseValue(jsonObject, "updated_at", VariableConstant.DB_DATE) as DBDate
            courseId = JsonUtils.parseValue(jsonObject, "course_id", VariableConstant.INT) as Int
            isActive = JsonUtils.parseValue(jsonObject, "is_active", VariableConstant.BOOLEAN) as Boolean
            isDeleted = JsonUtils.parseValue(jsonObject, "is_deleted", VariableConstant.BOOLEAN) as Boolean
            isPurchasable = JsonUtils.parseValue(jsonObject, "is_purchasable", VariableConstant.BOOLEAN) as Boolean
            isAutoEnrollable = JsonUtils.parseValue(jsonObject, "is_auto_enrollable", VariableConstant.BOOLEAN) as Boolean
            used = JsonUtils.parseValue(jsonObject, "used", VariableConstant.BOOLEAN) as Boolean
            available = JsonUtils.parseValue(jsonObject, "available", VariableConstant.BOOLEAN) as Boolean
            price = JsonUtils.parseValue(jsonObject, "price", VariableConstant.INT) as Int
            var courseObj = jsonObject.getJSONObject("course")
            var dbCourse = DBCourse()
            // The course gets this purchase's id as its third argument and -1 for the others. It
            // is stored before this record, and is never stored when course is missing.
            dbCourse.parse(courseObj,-1,purchaseCourseId,-1)
            dbCourse.save()
        } catch (ex: JSONException) {
            Log.e("DBPurchaseCourse", "Json ex: " + ex.message)
        }
    }
}
