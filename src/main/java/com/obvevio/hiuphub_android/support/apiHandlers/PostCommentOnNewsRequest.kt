/*
 * Sends a JSON body built from a comment text, the user's id and the news item's
 * mediaNewsClientId, with the same JSON and authorization headers as the other requests here.
 * Volley calls getHeaders and getBody while sending, so both read dbUser and dbOliveNews at that
 * moment. If building the body fails, getBody returns null and the request goes out with no body;
 * the server's reply string reaches the listener.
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
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBOliveNews

import java.io.UnsupportedEncodingException

import org.json.JSONException
import org.json.JSONObject

class PostCommentOnNewsRequest(
        private val handler: ApiOliveNewsHandler,
        private val comment: String,
        private val dbUser: DBUser,
        private val dbOliveNews: DBOliveNews,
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
     * Builds a JSON object with the keys content, ahq_member_id and media_news_client_id, then
     * encodes it as UTF-8; for example, ASCII text takes one byte per character, while a letter
     * such as é takes two.
     */
    override fun getBody(): ByteArray? {
        val PROTOCOL_CHARSET = "utf-8"
        try {
            val jsonParam = JSONObject()
            jsonParam.put("content", comment)
            jsonParam.put("ahq_member_id", dbUser.userId)
            jsonParam.put("media_news_client_id", dbOliveNews.mediaNewsClientId)

            val params = jsonParam.toString()
            // Logs the whole body, including the comment text and the user id, at error level
            // under the handler's TAG.
            Log.e(handler.TAG, "body: $params")

            return params.toByteArray(charset(PROTOCOL_CHARSET))

        } catch (uee: UnsupportedEncodingException) {
            // Either failure yields null, which Volley treats as no body to write rather than as
            // an error passed to errorListener.
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", "utf-8")
            return null
        } catch (e: JSONException) {
            e.printStackTrace()
            return null
        }

    }

    /**
     * Same four headers as the other requests, built anew on each call; nothing is logged here.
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
