/*
 * Holds one top-level news comment as a Sugar ORM record, linked to its news item by oliveNewsId,
 * and fills it from a JSON object. parse stores the given id first. It then reads each key through
 * JsonUtils.parseValue and a cast, except updated_at, which DateUtils turns into a Date.
 * Persisting the record is left to the caller.
 */
package com.obvevio.hiuphub_android.support.database.tables.oliveNews

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.utils.DateUtils
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord

import java.io.Serializable
import java.util.Date

import org.json.JSONObject

class DBNewsComment : SugarRecord(), Serializable {
  var ahqMemberId: Int = 0
  var commentDescription: String = ""
  var mediaNewsClientCommentId: String = ""
  var noOfLikes: Int = 0
  var numberOfReplies: Int = 0
  var oliveNewsId: String = ""
  var parentCommentId: String = ""
  var selfLike: Boolean = false
  var updatedAt: Date? = null
  var updatedAtForHumans: String = ""

  // Extra parameters that are required
  var replyPageCounter: Int = 1

  var userId: String = ""
  var userName: String = ""
  var userThumbnailUrl: String = ""

  fun parse(
    oliveNewsId: String,
    jsonObject: JSONObject
  ) {
    try {
      // The id comes from the caller, not the JSON, and is set before any parsing, so it is kept
      // even when a later key fails and the exception is swallowed below.
      this.oliveNewsId = oliveNewsId
      mediaNewsClientCommentId = JsonUtils.parseValue(jsonObject,
        "medianewsclientcomment_id", VariableConstant.STRING) as String

      userId = JsonUtils.parseValue(jsonObject,
        "user_id", VariableConstant.STRING) as String

      commentDescription = JsonUtils.parseValue(jsonObject,
        "comment_description", VariableConstant.STRING) as String

      numberOfReplies = JsonUtils.parseValue(jsonObject,
        "number_of_replies", VariableConstant.INT) as Int

      noOfLikes = JsonUtils.parseValue(jsonObject,
        "number_of_likes", VariableConstant.INT) as Int

      ahqMemberId = JsonUtils.parseValue(jsonObject,
        "ahq_member_id", VariableConstant.INT) as Int

      parentCommentId = JsonUtils.parseValue(jsonObject,
        "parent_comment_id", VariableConstant.STRING) as String

      // org.json's getString throws when updated_at is absent. Because this call sits midway, such
      // input leaves userName, userThumbnailUrl, updatedAtForHumans and selfLike at their defaults
      // while the earlier fields are already filled.
      updatedAt = DateUtils.convertStringToDate(
        jsonObject.getString("updated_at"))

      userName = JsonUtils.parseValue(jsonObject,
        "user_name", VariableConstant.STRING) as String

      userThumbnailUrl = JsonUtils.parseValue(jsonObject,
        "user_thumbnail_url", VariableConstant.STRING) as String

      updatedAtForHumans = JsonUtils.parseValue(jsonObject,
        "updated_at_for_humans", VariableConstant.STRING) as String

      selfLike = JsonUtils.parseValue(jsonObject,
        "self_like", VariableConstant.BOOLEAN) as Boolean
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}
