/*
 * Maps one plan of an organisation onto a Sugar ORM table and fills it from JSON. parse takes the
 * owning organisation id from the caller rather than from the JSON, then reads the plan's id,
 * dates, pricing and flags through JsonUtils.parseValue with a type tag. Neither the plan nor its
 * DBDate values are saved here.
 */
package com.obvevio.hiuphub_android.support.database.tables

import android.util.Log

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

class DBOrganisationPlan : SugarRecord(), Serializable{


    /**
     * Both ids stay -1 until parse sets them.
     */
    var planId: Int = -1
    var organisationId:Int = -1
    var name: String = ""
    var cost: Double = 0.0
    var memberCount: Int = 0
    var discountPct: Int = 0
    var isPublic: Boolean = false
    var isActive: Boolean = false
    var isDeleted: Boolean = false
    var createdAt: DBDate? = null
    var updatedAt: DBDate? = null

    fun parse(organisationId: Int, jsonObject: JSONObject){
        try {
            // This assignment cannot throw, so organisationId is set even when reading the first
            // key fails.
            this.organisationId = organisationId
            planId = JsonUtils.parseValue(jsonObject, "id", VariableConstant.INT) as Int
            createdAt = JsonUtils.parseValue(jsonObject, "created_at", VariableConstant.DB_DATE) as DBDate
            updatedAt = JsonUtils.parseValue(jsonObject, "updated_at", VariableConstant.DB_DATE) as DBDate

            name = JsonUtils.parseValue(jsonObject, "name", VariableConstant.STRING) as String
            memberCount = JsonUtils.parseValue(jsonObject, "member_count", VariableConstant.INT) as Int
            discountPct = JsonUtils.parseValue(jsonObject, "discount_pct", VariableConstant.INT) as Int
            cost = JsonUtils.parseValue(jsonObject, "cost", VariableConstant.DOUBLE) as Double

            isPublic = JsonUtils.parseValue(jsonObject, "is_public", VariableConstant.BOOLEAN) as Boolean
            isActive = JsonUtils.parseValue(jsonObject, "is_active", VariableConstant.BOOLEAN) as Boolean
            isDeleted = JsonUtils.parseValue(jsonObject, "is_deleted", VariableConstant.BOOLEAN) as Boolean

        } catch (ex: JSONException){
            Log.e("DBOrgPlan", "json ex: ${ex.message}")
        }
    }
}
