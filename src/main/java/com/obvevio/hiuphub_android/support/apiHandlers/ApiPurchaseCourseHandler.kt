/*
 * Fetches one page of purchased course licenses from the server and mirrors them into the local
 * database. getPurchaseCourse checks connectivity and a stored user, builds an HMAC-signed GET URL
 * and queues a Volley request on the shared AppController queue. The response listener parses the
 * JSON, clears the purchase, course and module tables when the page is 1, then saves each license
 * as a DBPurchaseCourse. The outcome goes back through the ApiListener as success("true") or a
 * failure message, and pages after 1 add to what page 1 stored.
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
import com.obvevio.hiuphub_android.support.database.handler.DBCourseHandler
import com.obvevio.hiuphub_android.support.database.handler.DBCourseModuleHandler
import com.obvevio.hiuphub_android.support.database.handler.DBPurchaseCourseHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.DBPurchaseCourse
import com.obvevio.hiuphub_android.support.helper.AppController
import com.obvevio.hiuphub_android.support.security.HmacManager
import com.obvevio.hiuphub_android.support.utils.DateUtils
import com.obvevio.hiuphub_android.support.utils.ShowLog

import org.json.JSONObject

class ApiPurchaseCourseHandler {

    val TAG = "ApiPurchaseCourseHandler"

    /**
     * currentPage goes into the path unchecked, and only the value 1 triggers the wipe. The method
     * returns as soon as the request is queued, and the listener is called later on the response.
     */
    fun getPurchaseCourse(context: Context, currentPage: Int, apiListener: ApiListener<String>) {

        if (Connectivity.isConnected(context)) {

            // The user read here supplies the Authorization token; with no stored user no request
            // is made and the listener gets the R.string.failed text.
            val dbUser = DBUserHandler().user
            if (dbUser != null) {

                // The same path string is signed and then put into the URL, so the HMAC covers
                // exactly the path sent. The trailing "?" makes the query begin "?signature=".
                // For example, page 2 gives ".../licenses/<encoded date>/150/2?signature=<hmac>".
                val signatureParams = "/api/mobile/v2/licenses/" + DateUtils.getEncodedDate() + "/150" + "/" + currentPage + "?"

                // The signature is computed over the path string alone, with an empty second
                // argument.
                val signature = HmacManager.getHmac(signatureParams, "")

                // The URL appends only "signature=<hmac>" after the signed "?", so URL_BASE plus
                // the signed path is what the server sees.
                val url = ApiConstants.Api.URL_BASE + signatureParams + "signature=" + signature

                ShowLog.debugLog(TAG, "url: $url")
                val stringRequestApi = object : StringRequest(Request.Method.GET, url, Response.Listener<String> { response ->
                    Log.e(TAG, "success response: $response")
                    try {

                        val responseObject = JSONObject(response)

                        // A missing "success" key throws JSONException, which the catch below
                        // reports as failure("failed").
                        if (responseObject.getBoolean("success")) {

                            // the first page replaces all locally stored courses
                            if (currentPage == 1) {
                                // The wipe runs only after a successful page-1 response, so a
                                // failed first request leaves the earlier data in place.
                                DBPurchaseCourseHandler().deleteAllPurchasedCourses()
                                DBCourseHandler().deleteAllCourses()
                                DBCourseModuleHandler().deleteAllCourseModule()
                            }

                            val licenses = responseObject.getJSONArray("result")
                            // An empty "result" array on page 1 still clears the tables and
                            // reports success. A non-object element makes the cast throw, but
                            // licenses saved before it stay stored.
                            for (i in 0 until licenses.length()) {
                                val courseObj = licenses.get(i) as JSONObject
                                val purchaseCourseDao = DBPurchaseCourse()
                                purchaseCourseDao.parse(courseObj)
                                purchaseCourseDao.save()
                            }
                            // Only "true" is passed back, so callers read the saved licenses from
                            // the database.
                            apiListener.success("true")

                        } else {
                            apiListener.failure("failed")
                        }

                    } catch (e: Exception) {
                        // Parse, cast and database errors all land here, and rows already written
                        // are not removed.
                        Log.e(TAG, "parsing ex; ${e.message}")
                        apiListener.failure("failed")
                    }

                }, Response.ErrorListener { error ->
                    ShowLog.errorLog(TAG, "error response: ${error.message}")
                    // Network and HTTP errors give the same plain "failed" string as parse errors,
                    // not a string resource.
                    apiListener.failure("failed")
                }) {

                    override fun getHeaders(): MutableMap<String, String> {
                        val headers = HashMap<String, String>()
                        headers["Accept"] = "application/json"
                        headers["Content-Type"] = "application/json"
                        headers["Authorization"] = dbUser.token
                        // The logged copy drops Authorization so the token is not printed; the
                        // returned map still carries it.
                        ShowLog.formattedLog("$TAG header: ", HashMap(headers).apply { remove("Authorization") })
                        return headers
                    }


                    override fun getBodyContentType(): String {
                        return String.format("application/json")
                    }

                }
                // The safe call queues the request only when AppController has an instance.
                AppController.getInstance()?.addToRequestQueue(stringRequestApi)

            } else {
                apiListener.failure(context.resources.getString(R.string.failed))
            }
        } else {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
        }

    }

}
