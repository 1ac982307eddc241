/*
 * Fetches membership bundles, and the courses in one bundle, from the mobile API and copies them
 * into local database tables. Each public method checks connectivity and reads the stored user. It
 * then signs the request path with HmacManager and queues a Volley GET whose headers carry that
 * user's token. When the response's "success" field reads "true", the matching table is cleared
 * and refilled from the "result" array, and the listener's success is called. Other outcomes end
 * in failure. Results arrive asynchronously through the listener, never as return values.
 */
package com.obvevio.hiuphub_android.support.apiHandlers

import android.content.Context
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.connectivity.Connectivity
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.database.handler.DBBundleCourseHandler
import com.obvevio.hiuphub_android.support.database.handler.DBBundleHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.DBBundle
import com.obvevio.hiuphub_android.support.database.tables.DBBundleCourse
import com.obvevio.hiuphub_android.support.helper.AppController
import com.obvevio.hiuphub_android.support.security.HmacManager
import com.obvevio.hiuphub_android.support.utils.ShowLog
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

class ApiBundleOrPackageHandler {
    /**
     * Prefix for every log message written by this class.
     */
    val tag = "ApiBundleOrPackage"


    /**
     * Replaces the local bundle table with the server's list of member packages and reports
     * "success" or a failure message to apiListener.
     */
    fun getMemberPackage(
        context: Context,
        apiListener: ApiListener<Any>
    ) {
        // When offline, no request is built and the listener fails at once with the localized
        // no-connection text.
        if (!Connectivity.isConnected(context)) {

            val message = context.resources.getString(R.string.noInternetConnectionMsg)
            apiListener.failure(message)

        } else {
            val dbUserHandler = DBUserHandler()
            val user = dbUserHandler.getUser()

            // If no user is stored, no request is made and the listener is never called. Inside
            // the block, it is the user whose token getHeaders sends.
            user?.let {

                // The request path is signed and the signature is sent as a query parameter
                val hmacString = HmacManager.getHmac("/api/mobile/v2/all_member_package?", "")
                val url =
                    ApiConstants.Api.URL_BASE + "/api/mobile/v2/all_member_package?signature=" + hmacString
                ShowLog.debugLog("$tag Bundle url: ", url)
                val stringRequest = object : StringRequest(Method.GET, url, Response.Listener { response ->
                    ShowLog.errorLog("$tag Bundle success response: ", response)
                    try {
                        val jsonObject = JSONObject(response)
                        // getString turns a JSON boolean true into "true", so a boolean or a
                        // string value both match. A missing "success" key throws into the catch
                        // below.
                        if (jsonObject.getString("success") == "true") {
                            val dbBundleHandler = DBBundleHandler()
                            // The local bundle table is replaced, not merged, so a bundle missing
                            // from the response disappears locally. If "result" is absent, the
                            // table is kept and the call fails.
                            val jsonArray = jsonObject.getJSONArray("result")
                            dbBundleHandler.deleteAllBundle()
                            (0 until jsonArray.length()).forEach {
                                val bundle = DBBundle()
                                bundle.parse(jsonArray.getJSONObject(it))
                                bundle.save()
                            }
                            apiListener.success("success")
                        } else {
                            apiListener.failure(context.getString(R.string.unableToGetData))
                        }

                    } catch (ex: JSONException) {
                        ShowLog.errorLog(tag, "parsing error: " + ex.message)
                        apiListener.failure(context.getString(R.string.unableToGetData))
                    }
                }, Response.ErrorListener { error ->
                    ShowLog.errorLog("$tag error response: ", error.message + "")
                    // Network and HTTP errors report the fixed text "failed", while parse errors
                    // above report the localized unableToGetData string.
                    apiListener.failure("failed")
                }) {
                    // Volley calls this when it sends the request. The token comes from the user
                    // read at call time.
                    override fun getHeaders(): Map<String, String> {

                        val params = HashMap<String, String>()
                        params["Accept"] = "application/json"
                        params["Content-Type"] = "application/json"
                        params["Authorization"] = it.token
                        // Logs a copy with Authorization removed, so the token value does not
                        // appear in the log while the real map keeps it.
                        ShowLog.formattedLog("$tag header: ", HashMap(params).apply { remove("Authorization") })
                        return params
                    }
                }

                // If getInstance returns null, the request is dropped and the listener is never
                // called.
                AppController.getInstance()?.addToRequestQueue(stringRequest)
            }

        }
    }

    /**
     * Fetches the courses of one bundle and stores them, tagged with bundleId, in the
     * bundle-course table.
     */
    fun getParticularBundle(
        context: Context,
        bundleId: String,
        apiListener: ApiListener<Any>
    ) {
        if (!Connectivity.isConnected(context)) {

            val message = context.resources.getString(R.string.noInternetConnectionMsg)
            apiListener.failure(message)

        } else {
            val dbUserHandler = DBUserHandler()
            val user = dbUserHandler.getUser()

            user?.let {
                // The same path string is signed and then put into the URL, so the signature
                // covers the id. For example, bundleId "7" yields
                // ".../member_package/7?signature=<hmac>".
                val queryParam = "/api/mobile/v2/member_package/" + bundleId + "?"
                val hmacString = HmacManager.getHmac(queryParam, "")
                val url =
                    ApiConstants.Api.URL_BASE + queryParam + "signature=" + hmacString
                ShowLog.debugLog("$tag Bundle url: ", url)
                val stringRequest = object : StringRequest(Method.GET, url, Response.Listener { response ->
                    ShowLog.debugLog("$tag Bundle success response: ", response)
                    try {
                        val json = JSONObject(response)
                        if (json.getString("success") == "true") {
                            val dbBundleCourseHandler = DBBundleCourseHandler()
                            val bundleCourseArray = json.getJSONArray("result")
                            // Clears courses for every bundle, not just this one, so the table
                            // holds only the most recently fetched bundle's courses.
                            dbBundleCourseHandler.deleteAllBundleCourse()
                            (0 until bundleCourseArray.length()).forEach {
                                val jsonObject = bundleCourseArray[it] as JSONObject
                                val bundleCourse = DBBundleCourse()
                                // bundleId must be a decimal integer string. toInt throws
                                // NumberFormatException, which the JSONException catch below does
                                // not handle.
                                bundleCourse.parse(bundleId.toInt(), jsonObject)
                                bundleCourse.save()
                            }
                            apiListener.success("success")
                        } else {
                            // A "success" value other than "true" gives the same generic "failed"
                            // text as parse and network errors.
                            apiListener.failure("failed")
                        }
                    } catch (ex: JSONException) {
                        ShowLog.errorLog(tag, "JsonEx: " + ex.message)
                        apiListener.failure("failed")
                    }
                }, Response.ErrorListener { error ->
                    ShowLog.errorLog(tag, "error : " + error.message)
                    apiListener.failure("failed")
                }) {
                    override fun getHeaders(): Map<String, String> {

                        val params = HashMap<String, String>()
                        params["Accept"] = "application/json"
                        params["Content-Type"] = "application/json"
                        params["Authorization"] = it.token
                        ShowLog.formattedLog("$tag header: ", HashMap(params).apply { remove("Authorization") })
                        return params
                    }
                }

                AppController.getInstance()?.addToRequestQueue(stringRequest)

            }

        }
    }
}
