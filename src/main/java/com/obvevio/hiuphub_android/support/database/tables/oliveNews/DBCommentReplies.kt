/*
 * Holds one reply to a comment as a Sugar ORM record and fills it from a JSON object. parse reads
 * each key through JsonUtils.parseValue with a type constant, casts the result and assigns the
 * fields in a fixed order. The record is not saved here, so persisting it is left to the caller.
 */
package com.obvevio.hiuphub_android.support.database.tables.oliveNews

import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.orm.SugarRecord

import java.io.Serializable

import org.json.JSONObject

class DBCommentReplies : SugarRecord(), Serializable {
  var ahqMemberId: Int = 0
  var commentDescription: String = ""
  var mediaNewsClientCommentId: String = ""
  var noOfReplies: Int = 0
  var numberOfLikes: Int = 0
  var parentCommentId: String = ""
  var selfLike: Boolean = false
  var updatedAt: String = ""
  var updatedAtForHumans: String = ""
  var userId: String = ""
  var userName: String = ""
  var userThumbNailUrl: String = ""

  /**
   * Every step sits in one try block. The first key that fails, or whose value cannot be cast (a
   * null or a value of another type makes the cast throw), stops the walk. Fields assigned before
   * it keep their new values and later ones keep their previous values. The error is only printed,
   * so the caller gets no signal.
   */
  fun parse(jsonObject: JSONObject) {
    try {
      mediaNewsClientCommentId = JsonUtils.parseValue(jsonObject,
        "medianewsclientcomment_id", VariableConstant.STRING) as String
      userId = JsonUtils.parseValue(jsonObject,
        "user_id", VariableConstant.STRING) as String
      ahqMemberId = JsonUtils.parseValue(jsonObject,
        "ahq_member_id", VariableConstant.INT) as Int
      commentDescription = JsonUtils.parseValue(jsonObject,
        "comment_description", VariableConstant.STRING) as String
      noOfReplies = JsonUtils.parseValue(jsonObject,
        "number_of_replies", VariableConstant.INT) as Int
      numberOfLikes = JsonUtils.parseValue(jsonObject,
        "number_of_likes", VariableConstant.INT) as Int
      parentCommentId = JsonUtils.parseValue(jsonObject,
        "parent_comment_id", VariableConstant.STRING) as String
      userName = JsonUtils.parseValue(jsonObject,
        "user_name", VariableConstant.STRING) as String
      userThumbNailUrl = JsonUtils.parseValue(jsonObject,
        "user_thumbnail_url", VariableConstant.STRING) as String
      updatedAtForHumans = JsonUtils.parseValue(jsonObject,
        "updated_at_for_humans", VariableConstant.STRING) as String
      selfLike = JsonUtils.parseValue(jsonObject,
        "self_like", VariableConstant.BOOLEAN) as Boolean
    }catch (e: Exception){
      e.printStackTrace()
    }
  }
}
