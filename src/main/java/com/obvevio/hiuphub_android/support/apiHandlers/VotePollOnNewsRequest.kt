/*
 * A Volley string request that submits a vote on a news poll. getBody builds a JSON object from
 * the chosen poll option and the stored user, then encodes it as UTF-8. getHeaders adds the same
 * Authorization and Origin headers as the other reaction requests. The method, url1 and both
 * callbacks pass straight to StringRequest.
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
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBPollOption

import java.io.UnsupportedEncodingException

import org.json.JSONException
import org.json.JSONObject

class VotePollOnNewsRequest (private val handler: ApiOliveNewsHandler,
                             private val dbPollOption: DBPollOption,
                             private val dbUser : DBUser,
                             private val url : String,
                             private val dbOliveNews: DBOliveNews,
                             private val apiListener: ApiListener<Any>,
                             private val context: Context,
                             method: Int,
                             url1: String,
                             listener: Response.Listener<String>,
                             errorListener: Response.ErrorListener
) : StringRequest(method, url1, listener, errorListener) {


    override fun getBodyContentType(): String {
        return String.format("application/json")
    }

    /**
     * Volley calls this when it writes the request, so the JSON is rebuilt from the current field
     * values each time.
     */
    override fun getBody(): ByteArray? {
        try {

            val requestJson = JSONObject()
            // Poll and option ids both come from the selected DBPollOption, so the option must
            // belong to that poll for the pair to match.
            requestJson.put("poll_id", dbPollOption.pollId)
            // The vote is attributed to the stored user through its userId.
            requestJson.put("ahq_member_id", dbUser.userId)
            requestJson.put("option_id", dbPollOption.optionId)

            // For example, pollId 3, userId 7 and optionId 12 give a body holding the keys poll_id
            // 3, ahq_member_id 7 and option_id 12.
            val body = requestJson.toString()

            // The log tag is taken from the handler, which must expose TAG.
            Log.e(handler.TAG, "body: $body")

            return body.toByteArray(charset("utf-8"))
        }catch (errMsg: UnsupportedEncodingException){
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", "utf-8");
            // Returning null means Volley sends the request without a body.
            return null
        }catch (e : JSONException){
            e.printStackTrace()
            // A JSON error is printed and also gives a null body, so the request still goes out,
            // just without a payload.
            return null
        }
    }

    override fun getHeaders(): MutableMap<String, String> {
        val headers : MutableMap<String,String> = HashMap()
        headers["Accept"] = "application/json"
        headers["Content-Type"] = "application/json"
        // The token is read when headers are requested, and it is the same accessToken used by the
        // like and reply requests.
        headers["Authorization"] = dbUser.accessToken
        headers["Origin"] = ApiConstants.Api.origin
        return headers
    }

}
