/*
 * Maps one news item from a server JSON object onto a SugarRecord row, and saves its dates, images
 * and attachments as separate records along the way. parse fills the fields in a fixed order
 * inside one try block. Any exception stops it midway: fields not yet reached keep their defaults,
 * and child records already saved stay saved. parse never saves the news row itself, so the caller
 * must call save() afterwards.
 */
package com.obvevio.hiuphub_android.support.database.tables.oliveNews

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.database.tables.DBDate
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord

import java.io.Serializable

import org.json.JSONObject

class DBOliveNews : SugarRecord(), Serializable {

    /**
     * Filled from "news_id" and copied into every image and attachment record as their link back
     * to this item.
     */
    var oliveNewsId: String = ""
    var title: String = ""
    var description: String = ""
    var image: String = ""
    var video: String = ""
    var videoThumbnails: String = ""
    var attachment: String = ""
    var newsOrder: String = ""
    var mediaNewsClientId: Int = -1
    var isCommentAllowed: Boolean = false
    var pollId: Int = 0
    var displayComments: Boolean = false
    var isPublished: Boolean = false
    var publishAt: String? = null
    var publishedAt: String? = null
    var noOfLikes: Int = 0
    var selfLike: Boolean = false
    var likeReadable: String = ""
    var noOfComments: Int = 0
    var createdAt: DBDate? = null
    var updatedAt: DBDate? = null


    fun parse(jsonObject: JSONObject) {

        try {

            // Read first so the child records below are tagged with it; reading it after the loops
            // would link them to an empty id.
            oliveNewsId = JsonUtils.parseValue(jsonObject, "news_id", VariableConstant.STRING) as String
            title = JsonUtils.parseValue(jsonObject, "title", VariableConstant.STRING) as String
            description = JsonUtils.parseValue(jsonObject, "description", VariableConstant.STRING) as String
            image = JsonUtils.parseValue(jsonObject, "image", VariableConstant.STRING) as String
            video = JsonUtils.parseValue(jsonObject, "video", VariableConstant.STRING) as String
            videoThumbnails = JsonUtils.parseValue(jsonObject, "video_thumbnails", VariableConstant.STRING) as String
            attachment = JsonUtils.parseValue(jsonObject, "attachment", VariableConstant.STRING) as String
            newsOrder = JsonUtils.parseValue(jsonObject, "order", VariableConstant.STRING) as String

            createdAt = JsonUtils.parseValue(jsonObject, "created_at", VariableConstant.DB_DATE) as DBDate
            updatedAt = JsonUtils.parseValue(jsonObject, "updated_at", VariableConstant.DB_DATE) as DBDate
            // The dates are saved as their own records here, before the news row is saved, so they
            // already have rows when it is.
            createdAt?.save()
            updatedAt?.save()

            // getJSONArray throws if "images" is missing or not an array, which skips the
            // attachments and every field read after them.
            val jsonArrayImages = jsonObject.getJSONArray("images")
            for (i in 0 until jsonArrayImages.length()) {
                val oliveImages = DBOliveNewsImage()
                // Each entry is cast to JSONObject; a non-object entry throws and ends parse,
                // leaving the images before it saved.
                oliveImages.parse(oliveNewsId, jsonArrayImages.get(i) as JSONObject)
                oliveImages.save()
            }


            val jsonArrayAttachments = jsonObject.getJSONArray("attachments")
            for (i in 0 until jsonArrayAttachments.length()) {
                val oliveAttachments = DBOliveNewsAttachment()
                oliveAttachments.parse(oliveNewsId, jsonArrayAttachments.get(i) as JSONObject)
                oliveAttachments.save()
            }


            // These fields are read only after both arrays, so they keep their defaults
            // (mediaNewsClientId stays -1, pollId 0) whenever an array step throws.
            mediaNewsClientId = JsonUtils.parseValue(jsonObject, "media_news_client_id", VariableConstant.INT) as Int
            isCommentAllowed = JsonUtils.parseValue(jsonObject, "is_comments_allowed", VariableConstant.BOOLEAN) as Boolean
            displayComments = JsonUtils.parseValue(jsonObject, "display_comments", VariableConstant.BOOLEAN) as Boolean
            isPublished = JsonUtils.parseValue(jsonObject, "is_published", VariableConstant.BOOLEAN) as Boolean
            publishAt = JsonUtils.parseValue(jsonObject, "publish_at", VariableConstant.STRING) as String
            publishedAt = JsonUtils.parseValue(jsonObject, "published_at", VariableConstant.STRING) as String
            noOfLikes = JsonUtils.parseValue(jsonObject, "no_of_likes", VariableConstant.INT) as Int
            selfLike = JsonUtils.parseValue(jsonObject, "self_like", VariableConstant.BOOLEAN) as Boolean
            likeReadable = JsonUtils.parseValue(jsonObject, "like_readable", VariableConstant.STRING) as String
            noOfComments = JsonUtils.parseValue(jsonObject, "no_of_comments", VariableConstant.INT) as Int
            pollId = JsonUtils.parseValue(jsonObject, "poll_id", VariableConstant.INT) as Int

        } catch (e: Exception) {
            // The error is only printed, so the caller gets no sign that the object is partly
            // filled.
            e.printStackTrace()
        }
    }

}
