/*
 * Reads one key from a JSONObject and converts it to the type chosen by a VariableConstant, giving
 * a typed default when the key is missing or JSON null. parseValue first asks checkNull, then
 * calls the matching JSONObject getter or a DateUtils or DBDate parser. The result is returned as
 * Any, so callers must cast it to the type they asked for.
 */
package com.obvevio.hiuphub_android.support.utils

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.database.tables.DBDate
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

object JsonUtils {

    /**
     * A present value that the chosen getter cannot convert throws JSONException to the caller.
     */
    @Throws(JSONException::class)
    fun parseValue(jsonObject: JSONObject, key: String, type: VariableConstant): Any {
        // Any VariableConstant without its own branch returns an empty string.
        return when (type) {

            VariableConstant.BOOLEAN -> {
                var status = false
                if (checkNull(jsonObject, key)) {
                    status = false
                } else {
                    // Tries the value as an int first; if getInt throws, as it does for a JSON
                    // true, it falls back to getBoolean.
                    status = try {
                        CommonMethods.parseBoolean(jsonObject.getInt(key))
                    } catch (ex: Exception) {
                        jsonObject.getBoolean(key)
                    }

                }
                return status
            }

            VariableConstant.STRING -> {
                var str = ""
                // A missing or null key gives "", and a missing or null INT gives 0.
                if (checkNull(jsonObject, key)) {
                    str
                } else {
                    str = jsonObject.getString(key)
                }
                return str
            }

            VariableConstant.INT -> {
                var intValue = 0
                if (checkNull(jsonObject, key)) {
                    intValue
                } else {
                    intValue = jsonObject.getInt(key)
                }
                return intValue
            }

            VariableConstant.LONG -> {
                // -1 is the default for both LONG and DOUBLE, as a Long and a Double.
                return if (checkNull(jsonObject, key))
                    -1L
                else
                    jsonObject.getLong(key)
            }

            VariableConstant.DOUBLE -> {
                return if (checkNull(jsonObject, key))
                    -1.0
                else
                    jsonObject.getDouble(key)
            }

            // The value must be a nested object, or getJSONObject throws.
            VariableConstant.DB_DATE -> {
                return if (checkNull(jsonObject, key))
                    DBDate()
                else
                    DBDate().parseDate(jsonObject.getJSONObject(key))
            }

            // The string is read from the key's own field; an absent key gives the current time.
            VariableConstant.DATE -> {
                // convertStringToDate does not catch a ParseException, so text outside yyyy-MM-dd
                // HH:mm:ss fails the call.
                return if (checkNull(jsonObject, key))
                    Date()
                else
                    DateUtils.convertStringToDate(jsonObject.getString(key))
            }

            // Reads the nested object's "date" field; unparseable text becomes 0 inside
            // convertStringDateToMillisecond.
            VariableConstant.MILLISECOND -> {
                return if (checkNull(jsonObject, key))
                    0L
                else
                    DateUtils.convertStringDateToMillisecond(jsonObject.getJSONObject(key).getString("date"))
            }


            else -> return ""
        }
    }

    /**
     * org.json's isNull is true both for an absent key and for an explicit null.
     */
    private fun checkNull(jsonObject: JSONObject, key: String): Boolean {
        return jsonObject.isNull(key)
    }


}
