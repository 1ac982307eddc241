/*
 * Holds a date with its timezone type and name as a Sugar ORM record; parseDate fills it from a
 * JSON object with "date", "timezone_type" and "timezone" keys.
 */
package com.obvevio.hiuphub_android.support.database.tables

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.obvevio.hiuphub_android.support.utils.ShowLog
import com.orm.SugarRecord
import java.io.Serializable
import java.util.Date
import org.json.JSONObject

open class DBDate: SugarRecord, Serializable {

    constructor(): super()

    var date: Date? = null
    var timeZoneType : Int = -1
    var timeZone: String = ""

    /**
     * Returns this even after a logged failure, so calls can be chained; fields read before the
     * failure keep their new values.
     */
    fun parseDate(dateObj: JSONObject): DBDate{
        try {

            date = JsonUtils.parseValue(dateObj, "date", VariableConstant.DATE) as Date
            timeZoneType = JsonUtils.parseValue(dateObj, "timezone_type", VariableConstant.INT) as Int
            timeZone = JsonUtils.parseValue(dateObj, "timezone", VariableConstant.STRING) as String

        }catch (ex: Exception){
            ShowLog.errorLog("DBDate", "${ex.message}")
        }
        return this
    }

}
