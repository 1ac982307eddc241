/*
 * Holds one image entry of a news item, tied to it by newsId. parse copies the id before reading
 * anything, so a failure on type, url or updatedAt is printed and still leaves the link set. The
 * caller saves the record after parse returns.
 */
package com.obvevio.hiuphub_android.support.database.tables.oliveNews

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord

import java.io.Serializable

import org.json.JSONObject

class DBOliveNewsImage : SugarRecord(), Serializable {
    var newsId: String = ""
    var type: String = ""
    var url: String = ""
    var updatedAt: String? = null

    fun parse(newsId: String, jsonObject: JSONObject) {

        try {

            this.newsId = newsId
            type = JsonUtils.parseValue(jsonObject, "type", VariableConstant.STRING) as String
            url = JsonUtils.parseValue(jsonObject, "url", VariableConstant.STRING) as String
            updatedAt = JsonUtils.parseValue(jsonObject, "updated_at", VariableConstant.STRING) as String


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
