/*
 * Fetches video categories and pages of videos from the mobile API and stores them in the local
 * database. Both requests follow the same path: check connectivity, load the stored user, sign the
 * request path with an HMAC, then queue a Volley GET through AppController. When the response
 * arrives, page 1 first clears the stored rows, each result item is parsed and saved, and the
 * listener receives a fixed "success" or "failed" string. Callers read the stored rows afterwards
 * rather than the callback value.
 */
package com.obvevio.hiuphub_android.support.apiHandlers

import android.content.Context
import android.util.Log

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.connectivity.Connectivity
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.handler.DBVideoCategoryHandler
import com.obvevio.hiuphub_android.support.database.handler.DBVideoHandler
import com.obvevio.hiuphub_android.support.database.tables.DBVideo
import com.obvevio.hiuphub_android.support.database.tables.DBVideoCategory
import com.obvevio.hiuphub_android.support.helper.AppController
import com.obvevio.hiuphub_android.support.security.HmacManager
import com.obvevio.hiuphub_android.support.utils.DateUtils
import com.obvevio.hiuphub_android.support.utils.ShowLog

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApiVideoHandler {
    /**
     * Prefix for every log line written by both requests.
     */
    val TAG = "ApiVideoHandler"

    /**
     * Loads one page of categories; the result is saved to the database and success or failure
     * goes to apiListener.
     */
    fun getVideosCategory(context: Context, currentPage : Int, apiListener: ApiListener<String>) {

        // When offline, the localized no-internet message goes to failure and no request is built.
        if (!Connectivity.isConnected(context)) {
            val errorMessage = context.resources.getString(R.string.noInternetConnectionMsg)
            apiListener.failure(errorMessage)

        } else {
            // The stored user supplies the Authorization token; without one, nothing is sent.
            val user = DBUserHandler().user

            user?.let { dbUser ->
                val apiURLVideoCategory =
                        "/api/mobile/v2/videos/categories/" +
                                DateUtils.encodedDate +
                                "/150/" +
                                currentPage +
                                "?"

                // The signature covers only the relative path, including the trailing "?", with an
                // empty second argument, so it must be computed before the base URL and query are
                // added.
                val macDigestVideoCategory = HmacManager.getHmac(apiURLVideoCategory, "")

                // For example, with currentPage 2 the path is
                // "/api/mobile/v2/videos/categories/<encodedDate>/150/2?", which becomes URL_BASE
                // + path + "signature=" + digest.
                val videoCategoryUrl =
                        ApiConstants.Api.URL_BASE +
                                apiURLVideoCategory +
                                "signature=" +
                                macDigestVideoCategory

                val request = object : StringRequest(Request.Method.GET, videoCategoryUrl,
                        Response.Listener { response ->

                            ShowLog.debugLog("$TAG video success response: ", response)


                            try {
                                val jsonObject = JSONObject(response)


                                // A missing "success" key throws, which the catch below turns into
                                // failure.
                                if (jsonObject.getBoolean("success")) {


                                    val videoCategoryArray: JSONArray = jsonObject.getJSONArray("result")

                                    // Page 1 replaces both tables, only once a result has come.
                                    if (currentPage==1){
                                        // Clearing happens before the loop, so if an item fails to
                                        // parse, the rows saved before it stay stored.
                                        DBVideoCategoryHandler().deleteAllVideosCategories()
                                        DBVideoHandler().deleteAllVideos()
                                    }

                                    for (i in 0 until videoCategoryArray.length()) {
                                        // A non-object element throws ClassCastException, which
                                        // the broad catch handles.
                                        val json = videoCategoryArray.get(i) as JSONObject

                                        val dbVideoCategory = DBVideoCategory()
                                        dbVideoCategory.parse(json)
                                        dbVideoCategory.save()
                                    }


                                    // Only a status string is reported; the categories themselves
                                    // are read from the database.
                                    apiListener.success("success")
                                } else {
                                    apiListener.failure("failed")
                                }
                            } catch (e: Exception) {

                                ShowLog.errorLog(TAG, "ex: ${e.message}")
                                apiListener.failure("failed")

                            }

                        },
                        Response.ErrorListener { error ->

                            ShowLog.errorLog("$TAG error response: ", error.message + "")

                            // Network and HTTP errors end here with the same "failed" string as a
                            // parse error.
                            apiListener.failure("failed")
                        }


                ) {
                    override fun getBodyContentType(): String {
                        return String.format("application/json")
                    }


                    // Volley calls this while building the request; the token comes from the user
                    // captured when the method ran.
                    override fun getHeaders(): Map<String, String> {
                        val headers = HashMap<String, String>()

                        headers["Accept"] = "application/json"
                        headers["Content-Type"] = "application/json"
                        headers["Authorization"] = dbUser.token


                        // the auth token is masked so it never reaches the log
                        ShowLog.formattedLog("$TAG header: ", HashMap(headers).apply { this["Authorization"] = "***" })
                        return headers
                    }
                }

                // Queueing returns at once, and the listener is called later from the response
                // callbacks.
                AppController.getInstance()?.addToRequestQueue(request)

            }
        }
    }

    /**
     * Loads one page of videos, using the same connectivity, signing and saving flow as the
     * category request.
     */
    fun getVideoList(context: Context, videoId : Int, currentPage : Int, apiListener: ApiListener<String>) {

        if (!Connectivity.isConnected(context)) {
            val errorMessage = context.resources.getString(R.string.noInternetConnectionMsg)
            apiListener.failure(errorMessage)

        } else {
            val user = DBUserHandler().user

            user?.let { dbUser ->

                val apiURLVideoList =
                        "/api/mobile/v2/videos/"+
                                DateUtils.encodedDate +
                                "/150/" +
                                currentPage +
                                "?"

                // The HMAC is computed over the relative path alone; for example, page 3 signs
                // "/api/mobile/v2/videos/<encodedDate>/150/3?".
                val macDigestVideoList = HmacManager.getHmac(apiURLVideoList, "")

                val videoListUrl =
                        ApiConstants.Api.URL_BASE +
                                apiURLVideoList +
                                "signature=" +
                                macDigestVideoList

                val request = object : StringRequest(Request.Method.GET, videoListUrl,
                        Response.Listener { response ->

                            Log.e(TAG, "particular video success response: " + response)


                            // Only JSONException is caught here, not other exceptions.
                            try {
                                val jsonObject = JSONObject(response)

                                if (jsonObject.getBoolean("success")) {

                                    val videoArray : JSONArray = jsonObject.getJSONArray("result")

                                    // Page 1 replaces the stored videos, only once a result has come.
                                    if (currentPage==1){
                                        // Only videos are cleared on page 1; stored categories are
                                        // left as they are.
                                        DBVideoHandler().deleteAllVideos()
                                    }

                                    for (j in 0 until videoArray.length()){
                                        val json = videoArray.get(j) as JSONObject

                                        val dbVideo = DBVideo()
                                        dbVideo.parse(json)
                                        dbVideo.save()
                                    }
                                    // As with categories, the data is reached through the database
                                    // and not through this string.
                                    apiListener.success("success")
                                } else {
                                    apiListener.failure("failed")
                                }
                            } catch (e: JSONException) {

                                Log.e(TAG, "json Ex: " + e.message)
                                apiListener.failure("failed")

                            }

                        },
                        Response.ErrorListener { error ->

                            ShowLog.errorLog("$TAG error response: ", error.message + "")

                            apiListener.failure("failed")
                        }


                ) {

                    override fun getBodyContentType(): String {
                        return String.format("application/json")
                    }


                    // Unlike the category request, this request sends only the Authorization
                    // header.
                    override fun getHeaders(): Map<String, String> {
                        val headers = HashMap<String, String>()

                        headers["Authorization"] = dbUser.token

                        // the auth token is masked so it never reaches the log
                        ShowLog.formattedLog("$TAG header: ", HashMap(headers).apply { this["Authorization"] = "***" })
                        return headers
                    }
                }

                // Queued asynchronously; the outcome arrives through the listener callbacks above.
                AppController.getInstance()?.addToRequestQueue(request)

            }
        }
    }
}
