/*
 * Fetches member records from the mobile API over Volley and reports each outcome to an
 * ApiListener, either as a message string or as a list of MemberData. The three lookups share one
 * path: check connectivity, load the stored user, sign the request path with HmacManager, append
 * the signature as a query parameter to ApiConstants.Api.URL_BASE, and queue a GET whose
 * Authorization header carries the user's token. The detail lookup replaces every locally stored
 * DBMember with the one returned. The two searches leave the database alone and hand back a list.
 * Results arrive later through the listener, so nothing is settled when a method returns.
 */
package com.obvevio.hiuphub_android.support.apiHandlers

import android.content.Context
import android.net.Uri
import android.util.Log

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyLog
import com.android.volley.toolbox.StringRequest
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.connectivity.Connectivity
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.database.handler.DBMemberHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.DBMember
import com.obvevio.hiuphub_android.support.helper.AppController
import com.obvevio.hiuphub_android.support.security.HmacManager
import com.obvevio.hiuphub_android.views.member.pojo.MemberData

import java.io.UnsupportedEncodingException

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state besides the log tag, so a fresh instance per call behaves the same as a shared
 * one.
 */
class ApiMemberHandler {

    /**
     * Log tag used by all three requests.
     */
    val tag = "ApiMemberHandler"

    fun getMemberDetail(context: Context, memberId: Int, apiListener: ApiListener<Any>){

        // Without a connection the listener fails at once with noInternetConnectionMsg, and no
        // request is built or queued.
        if (!Connectivity.isConnected(context)) {

            val failureMessage = context.resources.getString(R.string.noInternetConnectionMsg)

            apiListener.failure(failureMessage)

            return
        }

        // we get the access token for this user from db
        val user = DBUserHandler().getUser()

        // When no user is stored the block is skipped, so no request is sent and the listener gets
        // neither success nor failure. The same holds below if AppController.getInstance() returns
        // null.
        user?.let {

            // The path ends in '?' so that appending 'signature=' forms a valid query. The signed
            // text is exactly this path with its '?'; for member 42 it is
            // '/api/mobile/v2/records/member/42/details?'.
            val signatureParams = "/api/mobile/v2/records/member/$memberId/details?"
            val signature = HmacManager.getHmac(signatureParams,"")

            Log.d(tag, "signatureParams: $signatureParams")

            // Only the path is signed. URL_BASE and the signature parameter are added afterwards,
            // so changing URL_BASE does not change the signature.
            val url = ApiConstants.Api.URL_BASE + signatureParams + "signature=" + signature

            Log.d(tag,"member detail url: $url")

            // Request a string response from the provided URL.
            val stringRequest = object : StringRequest(Request.Method.GET, url, Response.Listener { response ->

                Log.d(tag,"member detail success response: $response")

                // Everything below runs inside one try. If parsing 'result' throws after
                // deleteAllMember has already run, the member table stays empty and the catch
                // reports noMemberFound.
                try {

                    val jsonObject = JSONObject(response)

                    // has() lets a body without 'success' fall through to the errors check instead
                    // of throwing. getString also yields 'true' for a JSON boolean true, because
                    // org.json turns non-string values into their text.
                    if (jsonObject.has("success") && jsonObject.getString("success") == "true") {

                        // we delete all local member records
                        DBMemberHandler().deleteAllMember()

                        // we create a new member record to insert
                        val dbMember = DBMember()

                        // we parse member data from json
                        dbMember.parse(jsonObject.getJSONObject("result"))

                        // we save the member to the db

                        dbMember.save()

                        val successMessage = context.resources.getString(R.string.success)

                        apiListener.success(successMessage)

                        // Returning from the Listener lambda skips the checks below; without it
                        // the listener would get a failure right after the success.
                        return@Listener

                    }

                    // we check for a backend response error

                    if (jsonObject.has("errors")) {

                        // If 'errors' holds an array or object, getString passes its JSON text on
                        // unchanged as the failure message.
                        val errorMessage = jsonObject.getString("errors")

                        apiListener.failure(errorMessage)

                        return@Listener
                    }

                    // Reached when 'success' is missing or not 'true' and there is no 'errors'
                    // key.
                    val failureMessage = context.resources.getString(R.string.noMemberFound)

                    apiListener.failure(failureMessage)

                } catch (error: Exception) {

                    Log.e(tag, error.message.toString())

                    val failureMessage = context.resources.getString(R.string.noMemberFound)

                    apiListener.failure(failureMessage)

                }


            }, Response.ErrorListener { error ->

                Log.e(tag,"error: ${error.message}")

                // Network errors, timeouts and HTTP error statuses all map to the same
                // noMemberFound message; the Volley detail reaches only the log.
                val failureMessage = context.resources.getString(R.string.noMemberFound)

                apiListener.failure(failureMessage)

            }){

                // Reports the same JSON type that getHeaders also sets as Content-Type.
                override fun getBodyContentType(): String {
                    return String.format("application/json")
                }

                // Volley calls this when it sends the request. The token comes from the user
                // object captured when the request was built, and it goes out as the bare
                // Authorization value with no scheme prefix added here.
                override fun getHeaders(): MutableMap<String, String> {

                    val headers = HashMap<String, String>()

                    headers["Accept"] = "application/json"

                    headers["Content-Type"] = "application/json"

                    headers["Authorization"] = user.token

                    return headers
                }

                override fun getBody(): ByteArray? {

                    try {
                        val requestBody: String = getBody().toString()

                        return requestBody.toByteArray(charset("utf-8"))

                    } catch (uee: UnsupportedEncodingException) {

                        VolleyLog.wtf(
                            "Unsupported Encoding while trying to get the bytes of %s using %s",
                            "utf-8"
                        )

                        return null
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    return null
                }

            }

            // Add the request to the RequestQueue.
            AppController.getInstance()?.addToRequestQueue(stringRequest)

        }
    }

    /**
     * Searches members by first and last name and passes a MutableList<MemberData> to success,
     * rather than a message string.
     */
    fun getMemberDetailByName(context: Context, firstName: String, lastName: String, apiListener: ApiListener<Any>){

        if (!Connectivity.isConnected(context)) {

            val failureMessage = context.resources.getString(R.string.noInternetConnectionMsg)

            apiListener.failure(failureMessage)

            return
        }

        // we get the access token for this user from db
        val user = DBUserHandler().getUser()

        user?.let {

            // Both names go into the path encoded. Whatever is put here becomes part of the signed
            // string.
            val signatureParams = "/api/mobile/v2/search/member/name/${Uri.encode(firstName,"utf-8")}/${Uri.encode(lastName,"utf-8")}/150/1?"
            // The second argument of Uri.encode lists extra characters to keep unescaped, and each
            // character of 'utf-8' is already kept by default. The result is therefore plain
            // encoding: a space becomes %20 and a slash becomes %2F, so each name stays one path
            // segment, and the signature covers this encoded form.
            val signature = HmacManager.getHmac(signatureParams,"")

            val url = ApiConstants.Api.URL_BASE + signatureParams + "signature=" + signature

            Log.d(tag,"member search by name url: $url")

            // Request a string response from the provided URL.
            val stringRequest = object : StringRequest(Request.Method.GET, url, Response.Listener { response ->

                Log.d(tag,"member search by name success response: $response")

                try {

                    val jsonObject = JSONObject(response)

                    // Unlike getMemberDetail, there is no has() guard, so a missing 'success'
                    // throws and ends in the catch as noMemberFound. An 'errors' key is never read
                    // here.
                    if (jsonObject.getString("success") == "true") {

                        val memberList = mutableListOf<MemberData>()

                        // we get members from json array
                        val memberResultArray = jsonObject.getJSONArray("result")

                        // An empty 'result' array still counts as success and delivers an empty
                        // list.
                        for (i in 0 until memberResultArray.length()) {

                            // A non-object element throws ClassCastException, and a missing field
                            // throws JSONException. Either one abandons the whole list and reports
                            // failure through the catch, so no partial list is ever delivered.
                            val memberObj = memberResultArray.get(i) as JSONObject

                            val memberId = memberObj.getInt("id")
                            val memberFirstName = memberObj.getString("first_name")
                            val memberLastName = memberObj.getString("last_name")
                            val memberImageUrl = memberObj.getString("image_url")

                            // we create a new member data
                            val memberData = MemberData(memberId, memberFirstName, memberLastName, memberImageUrl)

                            memberList.add(memberData)
                        }

                        // The payload type differs from getMemberDetail's string, so callers of
                        // ApiListener<Any> must check what they receive.
                        apiListener.success(memberList)

                        return@Listener

                    }


                    val failureMessage = context.resources.getString(R.string.noMemberFound)

                    apiListener.failure(failureMessage)

                } catch (error: Exception) {

                    Log.e(tag, error.message.toString())

                    val failureMessage = context.resources.getString(R.string.noMemberFound)

                    apiListener.failure(failureMessage)

                }


            }, Response.ErrorListener { error ->

                Log.e(tag,"error: ${error.message}")

                val failureMessage = context.resources.getString(R.string.noMemberFound)

                apiListener.failure(failureMessage)

            }){

                override fun getBodyContentType(): String {
                    return String.format("application/json")
                }

                // The headers match those of getMemberDetail, including the captured user's token
                // as Authorization.
                override fun getHeaders(): MutableMap<String, String> {

                    val headers = HashMap<String, String>()

                    headers["Accept"] = "application/json"

                    headers["Content-Type"] = "application/json"

                    headers["Authorization"] = user.token

                    return headers
                }

                override fun getBody(): ByteArray? {

                    try {
                        val requestBody: String = getBody().toString()

                        return requestBody.toByteArray(charset("utf-8"))

                    } catch (uee: UnsupportedEncodingException) {

                        VolleyLog.wtf(
                            "Unsupported Encoding while trying to get the bytes of %s using %s",
                            "utf-8"
                        )

                        return null
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    return null
                }

            }

            // Add the request to the RequestQueue.
            AppController.getInstance()?.addToRequestQueue(stringRequest)

        }

    }

    /**
     * Searches members by mobile number. It shares the list parsing of the name search but reports
     * the generic 'failed' message on every failure path.
     */
    fun getMemberDetailByMobile(context: Context, mobileNumber: String, apiListener: ApiListener<Any>){

        if (!Connectivity.isConnected(context)) {

            val failureMessage = context.resources.getString(R.string.noInternetConnectionMsg)

            apiListener.failure(failureMessage)

            return
        }

        // we get the access token for this user from db
        val user = DBUserHandler().getUser()

        user?.let {

            // The mobile number goes into the path without encoding, so characters such as '+' or
            // spaces appear in the signed text and in the URL exactly as passed.
            val signatureParams = "/api/mobile/v2/search/member/mobile_number/$mobileNumber/150/1?"
            val signature = HmacManager.getHmac(signatureParams,"")

            val url = ApiConstants.Api.URL_BASE + signatureParams + "signature=" + signature

            Log.d(tag,"member search by mobile url: $url")

            // Request a string response from the provided URL.
            val stringRequest = object : StringRequest(Request.Method.GET, url, Response.Listener { response ->

                Log.d(tag,"member search by mobile number success response: $response")

                try {

                    val jsonObject = JSONObject(response)

                    // A missing 'success' key throws here and is caught below, where it becomes
                    // the 'failed' message.
                    if (jsonObject.getString("success") == "true") {

                        val memberList = mutableListOf<MemberData>()

                        // we get members from json array
                        val memberResultArray = jsonObject.getJSONArray("result")

                        // Same element rules as the name search: any malformed entry discards the
                        // whole list.
                        for (i in 0 until memberResultArray.length()) {

                            val memberObj = memberResultArray.get(i) as JSONObject

                            val memberId = memberObj.getInt("id")
                            val memberFirstName = memberObj.getString("first_name")
                            val memberLastName = memberObj.getString("last_name")
                            val memberImageUrl = memberObj.getString("image_url")

                            // we create a new member data
                            val memberData = MemberData(memberId, memberFirstName, memberLastName, memberImageUrl)

                            memberList.add(memberData)
                        }

                        apiListener.success(memberList)

                        return@Listener
                    }

                    // A false success flag, a parse error and a Volley error all produce this same
                    // 'failed' string, so the caller cannot tell them apart.
                    val failureMessage = context.resources.getString(R.string.failed)

                    apiListener.failure(failureMessage)

                } catch (error: Exception) {

                    Log.e(tag, error.message.toString())

                    val failureMessage = context.resources.getString(R.string.failed)

                    apiListener.failure(failureMessage)

                }


            }, Response.ErrorListener { error ->

                Log.e(tag,"error: ${error.message}")

                // The Volley error detail is only logged; the listener receives the generic
                // 'failed' message.
                val failureMessage = context.resources.getString(R.string.failed)

                apiListener.failure(failureMessage)
            }){

                override fun getBodyContentType(): String {
                    return String.format("application/json")
                }

                // Volley reads these headers at send time, using the token of the user captured
                // when this request was created.
                override fun getHeaders(): MutableMap<String, String> {

                    val headers = HashMap<String, String>()

                    headers["Accept"] = "application/json"

                    headers["Content-Type"] = "application/json"

                    headers["Authorization"] = user.token

                    return headers
                }

                override fun getBody(): ByteArray? {

                    try {
                        val requestBody: String = getBody().toString()

                        return requestBody.toByteArray(charset("utf-8"))

                    } catch (uee: UnsupportedEncodingException) {

                        VolleyLog.wtf(
                            "Unsupported Encoding while trying to get the bytes of %s using %s",
                            "utf-8"
                        )

                        return null
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    return null
                }

            }

            // Add the request to the RequestQueue.
            AppController.getInstance()?.addToRequestQueue(stringRequest)

        }
    }

}
