/*
 * Represents one video as a Sugar ORM record, filled from a server JSON object by parse. parse
 * also saves the created and updated dates, but not the video row itself, so callers must save
 * that separately.
 */
package com.obvevio.hiuphub_android.support.database.tables

import android.util.Log

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord

import java.io.Serializable

import org.json.JSONObject

class DBVideo : SugarRecord(), Serializable {

    var videoId: Int = -1
    var name: String = ""
    var description: String = ""
    var oliveId: String = ""
    var videoUrl: String = ""
    var thumbnailUrl: String = ""
    var createdAt: DBDate? = null
    var updatedAt: DBDate? = null
    var publishedAt: DBDate? = null
    var videoCategoryId: Int = -1

    /**
     * This method parses the server response into this video and saves its created and updated dates
     * @param jsonObject : use to parse response
     */
    fun parse(jsonObject: JSONObject) {
        try {
            videoId = JsonUtils.parseValue(jsonObject, "id", VariableConstant.INT) as Int
            createdAt = JsonUtils.parseValue(jsonObject, "created_at", VariableConstant.DB_DATE) as DBDate
            updatedAt = JsonUtils.parseValue(jsonObject, "updated_at", VariableConstant.DB_DATE) as DBDate
            publishedAt = JsonUtils.parseValue(jsonObject, "published_at", VariableConstant.DB_DATE) as DBDate
            name = JsonUtils.parseValue(jsonObject, "name", VariableConstant.STRING) as String
            description = JsonUtils.parseValue(jsonObject, "description", VariableConstant.STRING) as String

            // the video url is taken from the last rendition
            val renditionsArray = jsonObject.getJSONArray("renditions")
            // Using index length() - 1 picks the last rendition, so three renditions give index 2.
            // An empty array gives -1 and throws, as does a missing "renditions" key, and the
            // catch then skips the URL, the thumbnail and the date saves.
            val renditions = renditionsArray.getJSONObject(renditionsArray.length() - 1)
            videoUrl = JsonUtils.parseValue(renditions, "url", VariableConstant.STRING) as String

            thumbnailUrl = JsonUtils.parseValue(jsonObject, "thumbnail_url", VariableConstant.STRING) as String

            // The saves run last, so any earlier failure leaves the parsed dates unsaved.
            // publishedAt is assigned but not saved here.
            createdAt?.save()
            updatedAt?.save()

        } catch (ex: Exception) {
            // The error is only logged, and fields assigned before the failure keep their new
            // values.
            Log.e("DBVideo", "ex: " + ex.message)
        }
    }
}
