/*
 * Sends a reply to a comment as a JSON body holding the reply text, the user's id, the target
 * comment's mediaNewsClientCommentId and, when a news item is given, its mediaNewsClientId.
 * Headers are the usual four, with the token read from dbUser each time Volley requests them. If
 * the body fails to build, getBody returns null and the request is sent without a body.
 */
package com.obvevio.hiuphub_android.support.apiHandlers

import android.content.Context
import android.util.Log

import com.android.volley.Response
import com.android.volley.VolleyLog
import com.android.volley.toolbox.StringRequest
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.database.tables.DBUser
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBNewsComment
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBOliveNews

import java.io.UnsupportedEncodingException

import org.json.JSONException
import org.json.JSONObject

class PostRepliesOnNewsCommentRequest(
            private val handler: ApiOliveNewsHandler,
            private val reply: String,
            private val dbUser: DBUser,
            private val dbComment: DBNewsComment,
            private val dbOliveNews: DBOliveNews?,
            private val url: String,
            private val apiListener: ApiListener<Any>,
            private val context: Context,
            method: Int,
            url1: String?,
            listener: Response.Listener<String>,
            errorListener: Response.ErrorListener
) : StringRequest(method, url1, listener, errorListener) {

    override fun getBodyContentType(): String {
        return String.format("application/json")
    }

    /**
     * Example: with dbOliveNews null the JSON holds three keys, content, ahq_member_id and
     * commenting_to; with a news item it holds a fourth, media_news_client_id.
     */
    override fun getBody(): ByteArray? {
        val PROTOCOL_CHARSET = "utf-8"
        try {
            val jsonParam = JSONObject()
            jsonParam.put("content", reply)
            jsonParam.put("ahq_member_id", dbUser.userId)
            jsonParam.put("commenting_to", dbComment.mediaNewsClientCommentId)
            // The smart cast works because dbOliveNews is a private val; a null news item leaves
            // the key out entirely rather than sending a JSON null.
            if (dbOliveNews != null)
                jsonParam.put("media_news_client_id", dbOliveNews.mediaNewsClientId)

            val params = jsonParam.toString()
            // Logs the full body, reply text included, at error level under the handler's TAG.
            Log.e(handler.TAG, "body: $params")

            return params.toByteArray(charset(PROTOCOL_CHARSET))

        } catch (uee: UnsupportedEncodingException) {
            // On either failure the method returns null instead of throwing, so Volley writes no
            // body and the failure does not reach errorListener.
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", "utf-8")
            return null
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Same four headers as the comment request; nothing is logged here.
     */
    override fun getHeaders(): Map<String, String> {
        val params = HashMap<String, String>()
        params["Accept"] = "application/json"
        params["Content-Type"] = "application/json"
        params["Authorization"] = dbUser.accessToken
        params["Origin"] = ApiConstants.Api.origin
        return params
    }

}
