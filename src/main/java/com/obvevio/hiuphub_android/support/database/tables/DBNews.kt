/*
 * Maps a news item onto a Sugar ORM table and fills it from a JSON object. parse reads each key
 * through JsonUtils.parseValue with a type tag and casts the result to the field's type, then
 * saves the two DBDate records it received. The news row itself is not saved here, so the caller
 * must call save() afterwards.
 */
package com.obvevio.hiuphub_android.support.database.tables

import android.util.Log

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord

import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

class DBNews : SugarRecord(), Serializable{
    var newsId: String = ""
    var userId: String = ""
    var title: String = ""
    var description: String = ""
    var sourceUrl: String = ""
    var image: String? = null
    var video: String? = null
    var videoThumbnails: String? = null
    var attachment: String? = null
    var meta: String = ""
    var createdAt: DBDate? = null
    var updatedAt: DBDate? = null

    /**
     * user holds whatever the "user" key yields as a string, not a link to another table.
     */
    var user: String = ""

    fun parse(jsonObject: JSONObject){
        // Only a JSONException is caught and logged; fields assigned before the failing key keep
        // their new values and later ones keep their old values.
        try {
            newsId = JsonUtils.parseValue(jsonObject, "news_id", VariableConstant.STRING) as String
            userId = JsonUtils.parseValue(jsonObject, "user_id", VariableConstant.STRING) as String
            title = JsonUtils.parseValue(jsonObject, "title", VariableConstant.STRING) as String
            description = JsonUtils.parseValue(jsonObject, "description", VariableConstant.STRING) as String
            sourceUrl = JsonUtils.parseValue(jsonObject, "source_url", VariableConstant.STRING) as String

            image = JsonUtils.parseValue(jsonObject, "image", VariableConstant.STRING) as String
            video = JsonUtils.parseValue(jsonObject, "video", VariableConstant.STRING) as String
            videoThumbnails = JsonUtils.parseValue(jsonObject, "video_thumbnails", VariableConstant.STRING) as String
            attachment = JsonUtils.parseValue(jsonObject, "attachment", VariableConstant.STRING) as String
            meta = JsonUtils.parseValue(jsonObject, "meta", VariableConstant.STRING) as String

            createdAt = JsonUtils.parseValue(jsonObject, "created_at", VariableConstant.DB_DATE) as DBDate
            updatedAt = JsonUtils.parseValue(jsonObject, "updated_at", VariableConstant.DB_DATE) as DBDate

            user = JsonUtils.parseValue(jsonObject, "user", VariableConstant.STRING) as String

            // Sugar ORM links a related record by its id, so each DBDate is saved first.
            createdAt?.save()
            updatedAt?.save()
        } catch (ex: JSONException){
            Log.e("DBNews", "ex: ${ex.message}")
        }
    }
}
