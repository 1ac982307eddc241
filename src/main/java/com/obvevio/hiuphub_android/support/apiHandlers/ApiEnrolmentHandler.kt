/*
 * Handles a member's enrolments over signed GET requests: it loads the enrolment list page by page
 * into the local database, fetches the launch URL for one enrolment, and closes an enrolment. Each
 * method checks connectivity, loads the stored user, and builds an endpoint path. It signs that
 * path with an empty body, appends the signature as a query parameter to the base URL, and queues
 * a Volley StringRequest that sends the user's token as the Authorization header. Results come
 * back only through the ApiListener callbacks. Callers must request page 1 first, because that
 * page clears the stored courses and enrolments before new rows are saved.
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
import com.obvevio.hiuphub_android.support.database.handler.DBEnrolmentHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.enrolment.DBEnrolment
import com.obvevio.hiuphub_android.support.helper.AppController
import com.obvevio.hiuphub_android.support.security.HmacManager
import com.obvevio.hiuphub_android.support.utils.DateUtils
import com.obvevio.hiuphub_android.support.utils.ShowLog
import org.json.JSONObject

class ApiEnrolmentHandler {
    val TAG = "ApiEnrolmentHandler"

    /**
     * Fetches one page of enrolments and saves each one as a DBEnrolment row; the listener
     * receives only "true", so callers read the data back from the database.
     */
    fun getEnrolment(context: Context, currentPage: Int, apiListener: ApiListener<Any>){

        // Offline calls fail at once with the no-internet message, and no request is built.
        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
        } else {
            // The encoded current time is part of the path, so it is covered by the signature.
            val currentTime = DateUtils.getEncodedDate()
            val user = DBUserHandler().getUser()

            // With no stored user, the error is only logged and the listener never receives a
            // callback.
            if(user != null){
                val endPoints = "/api/mobile/v2/member/enrolments/${currentTime}/150/$currentPage?"
                val requestBody = ""
                // The HMAC covers the path exactly as written, including the trailing "?", with an
                // empty body; the signature is then added after that "?" as the only query
                // parameter.
                val sign = HmacManager.getHmac(endPoints, requestBody)

                val url = ApiConstants.Api.URL_BASE + endPoints + "signature=" + sign

                Log.d(TAG, "url: $url")

                val stringRequest = object : StringRequest(Request.Method.GET, url, Response.Listener { response ->
                    Log.e(TAG, "Get Enrolment success: $response")

                    try{
                        val resultObj = JSONObject(response)

                        // Page 1 deletes all courses and enrolments before the success flag is
                        // checked, so the tables are emptied even when the server reports failure
                        // or parsing throws later.
                        if(currentPage == 1){
                            DBCourseHandler().deleteAllCourses()
                            DBEnrolmentHandler().deleteAllEnrolment()
                        }

                        // A missing "success" key makes getBoolean throw, which the catch below
                        // turns into a failure callback.
                        if(resultObj.getBoolean("success")){

                            val jsonArray = resultObj.getJSONArray("result")
                            // Rows are saved one at a time, so an exception partway through leaves
                            // the earlier rows of this page stored while the caller gets a
                            // failure.
                            for (i in 0 until jsonArray.length()){
                                val jsonObj = jsonArray[i] as JSONObject
                                val dbEnrolment = DBEnrolment()
                                dbEnrolment.parse(jsonObj)
                                dbEnrolment.save()
                            }
                            apiListener.success("true")
                        }else{
                            apiListener.failure(context.resources.getString(R.string.failed))
                        }

                    } catch (e: Exception){
                        ShowLog.errorLog(TAG, "${e.message}")
                        apiListener.failure(context.resources.getString(R.string.failed))
                    }

                }, Response.ErrorListener { error ->
                    ShowLog.errorLog(TAG, "Error: ${error.message}")
                    apiListener.failure(context.resources.getString(R.string.unableToGetData))
                }) {
                    // Headers are built when Volley sends the request, using the token of the user
                    // captured when this method was called.
                    override fun getHeaders(): MutableMap<String, String> {

                        val params: MutableMap<String, String> = HashMap()

                        params["Accept"] = "application/json"
                        params["Content-Type"] = "application/json"
                        params["Authorization"] = user.token

                        return params
                    }
                }

                // If AppController has no instance, the request is silently not queued and no
                // callback ever fires.
                AppController.getInstance()?.addToRequestQueue(stringRequest)
            }else{
                ShowLog.errorLog(TAG, "user is null")
            }
        }
    }

    /**
     * Requests the launch URL for one enrolment and passes its "scorm_url" string to the listener.
     */
    fun getEnrolmentLaunchUrl(context: Context, enrolmentId: Int, apiListener: ApiListener<String>){
        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
        } else {

            val user = DBUserHandler().getUser()

            if(user != null){
                val endPoints = "/api/mobile/v2/member/enrolments/launch/$enrolmentId?"
                val requestBody = ""
                val sign = HmacManager.getHmac(endPoints, requestBody)

                val url = ApiConstants.Api.URL_BASE + endPoints + "signature=" + sign

                Log.d(TAG, "getEnrolmentLaunchUrl endPoints: $endPoints \nurl: $url")

                val stringRequest = object : StringRequest(Request.Method.GET, url, Response.Listener { response ->

                    try{
                        val resultObj = JSONObject(response)

                        // There are three outcomes. If "success" is true, the URL is read from
                        // "result". If it is false, a fixed message is returned. If the key is
                        // absent, the server's "errors" string is passed on. A missing "errors"
                        // key throws and ends in the generic failure below.
                        if(resultObj.has("success")){
                            if(resultObj.getBoolean("success")){
                                val result = resultObj.getJSONObject("result")
                                val scormUrl = result.getString("scorm_url")
                                apiListener.success(scormUrl)

                            }else{
                                apiListener.failure("something went wrong")
                            }
                        }else{
                            val errorMessage = resultObj.getString("errors")
                            apiListener.failure(errorMessage)
                        }
                    } catch (e: Exception){
                        ShowLog.errorLog(TAG, "${e.message}")
                        apiListener.failure(context.resources.getString(R.string.failed))
                    }

                }, Response.ErrorListener { error ->
                    ShowLog.errorLog(TAG, "Error: ${error.message}")
                    apiListener.failure(context.resources.getString(R.string.unableToGetData))
                }) {
                    override fun getHeaders(): MutableMap<String, String> {

                        val params: MutableMap<String, String> = HashMap()

                        params["Accept"] = "application/json"
                        params["Content-Type"] = "application/json"
                        params["Authorization"] = user.token

                        // the auth token is left out of the log
                        ShowLog.formattedLog(TAG, " header: ${params.filterKeys { it != "Authorization" }}")

                        return params
                    }
                }

                AppController.getInstance()?.addToRequestQueue(stringRequest)
            }else{
                ShowLog.errorLog(TAG, "user is null")
            }
        }
    }

    /**
     * Closes an enrolment. The raw response body goes to the listener without parsing, so any HTTP
     * success counts as closed. As with the other methods, a missing user produces no callback.
     */
    fun closeEnrolment(context: Context, enrolmentId: Int, apiListener: ApiListener<Any>){
        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
        } else {

            val user = DBUserHandler().getUser()

            if(user != null){
                val endPoints = "/api/mobile/v2/member/enrolments/close/$enrolmentId?"
                val requestBody = ""
                val sign = HmacManager.getHmac(endPoints, requestBody)

                val url = ApiConstants.Api.URL_BASE + endPoints + "signature=" + sign

                Log.d(TAG, "endpoints: $endPoints\n enrolment close url: $url")

                val stringRequest = object : StringRequest(Request.Method.GET, url, Response.Listener { response ->

                    apiListener.success(response)
                }, Response.ErrorListener { error ->
                    ShowLog.errorLog(TAG, "Error: ${error.message}")
                    // Unlike the other methods, the failure callback receives the Boolean false
                    // here rather than a message string.
                    apiListener.failure(false)
                }) {
                    override fun getHeaders(): MutableMap<String, String> {

                        val params: MutableMap<String, String> = HashMap()

                        params["Accept"] = "application/json"
                        params["Content-Type"] = "application/json"
                        params["Authorization"] = user.token

                        // the auth token is left out of the log
                        ShowLog.formattedLog(TAG, " header: ${params.filterKeys { it != "Authorization" }}")

                        return params
                    }
                }

                // The request is queued only when an AppController instance exists.
                AppController.getInstance()?.addToRequestQueue(stringRequest)
            }
        }
    }
}
