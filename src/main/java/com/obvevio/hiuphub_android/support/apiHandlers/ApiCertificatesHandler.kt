/*
 * Fetches certificate data from the mobile API with signed Volley GET requests and stores paged
 * results in the local database. Each method checks connectivity, loads the stored user and builds
 * a relative URL ending in "?". It signs that string with HmacManager using an empty body, appends
 * the signature to the base URL and queues a StringRequest whose Authorization header holds the
 * user's token. The response listeners parse JSON into DBCertificates or DBMemberCertificate rows,
 * then report to the caller's ApiListener with a resource string. The detail method instead passes
 * the raw response text to the listener.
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
import com.obvevio.hiuphub_android.support.database.handler.DBCertificatesHandler
import com.obvevio.hiuphub_android.support.database.handler.DBCourseHandler
import com.obvevio.hiuphub_android.support.database.handler.DBMemberCertificateHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.DBCertificates
import com.obvevio.hiuphub_android.support.database.tables.DBMemberCertificate
import com.obvevio.hiuphub_android.support.helper.AppController
import com.obvevio.hiuphub_android.support.security.HmacManager
import com.obvevio.hiuphub_android.support.utils.DateUtils
import com.obvevio.hiuphub_android.support.utils.ShowLog

import org.json.JSONObject

/**
 * Holds no state besides TAG; each call creates its own database handlers and request object.
 */
class ApiCertificatesHandler {

    val TAG = "ApiCertificatesHandler"

    /**
     * Loads one page of the current user's certificates. Page 1 clears the certificate and course
     * tables before saving, so paging upward from 1 rebuilds them, and any other page appends. The
     * outcome reaches apiListener later, when Volley delivers the response, not before this method
     * returns.
     */
    fun getCertificates(context: Context, currentPage: Int, apiListener: ApiListener<Any>) {
        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
        } else {
            // The request object captures this user and reads its token only when Volley asks for
            // headers.
            val dbUser = DBUserHandler().getUser()
            if (dbUser != null) {
                // The path segments are the encoded date, a page size of 150 and the page, e.g.
                // page 2 gives ".../<date>/150/2?". The trailing "?" is part of the signed string,
                // and the signature follows it, giving "...?signature=...".
                val requestUrl = "/api/mobile/v2/member/certificates/" + DateUtils.getEncodedDate() + "/150/" + currentPage + "?"
                // The signature covers only the relative path and the "?" prefix, not the host,
                // with an empty body because the GET sends none.
                val signature = HmacManager.getHmac(requestUrl, "")
                val fullUrl = ApiConstants.Api.URL_BASE + requestUrl + "signature=" + signature

                val stringRequest = object : StringRequest(Request.Method.GET, fullUrl, Response.Listener { response ->
                        try {
                            val jsonObject = JSONObject(response)
                            if (jsonObject.getBoolean("success")) {
                                if(currentPage == 1){
                                    // Clearing happens only after a response with success true, so
                                    // a failed first page leaves earlier rows in place. The loop
                                    // below writes only DBCertificates rows, although courses are
                                    // cleared as well.
                                    DBCertificatesHandler().deleteAllCertificates()
                                    DBCourseHandler().deleteAllCourses()
                                }
                                val jsonArray = jsonObject.getJSONArray("result")
                                for (i in 0 until jsonArray.length()) {
                                    // An element that is not a JSON object throws
                                    // ClassCastException, which the catch below handles; rows
                                    // saved before it stay saved.
                                    val obj = jsonArray.get(i) as JSONObject
                                    val dbCertificates = DBCertificates()
                                    dbCertificates.parse(obj)
                                    dbCertificates.save()
                                }
                                apiListener.success(context.resources.getString(R.string.success))
                            } else {
                                apiListener.failure(context.resources.getString(R.string.failed))
                            }
                        } catch (e: Exception) {
                            // A non-JSON body, a missing "success" or "result" key, or a bad
                            // element all end in this catch.
                            ShowLog.errorLog(TAG, e.message + "")
                        }
                    }, Response.ErrorListener { error ->
                        ShowLog.errorLog(TAG, "Error:" + error.message)
                        // Volley network and HTTP errors land here, and the caller gets the
                        // generic failed string, not the error detail.
                        apiListener.failure(context.resources.getString(R.string.failed))
                    }) {

                    override fun getBodyContentType(): String {
                        // Declares JSON although the GET carries no body; the same type is also
                        // set as a header below.
                        return String.format("application/json")
                    }

                    override fun getHeaders(): MutableMap<String, String> {
                        val headers = HashMap<String, String>()
                        headers["Accept"] = "application/json"
                        headers["Content-Type"] = "application/json"
                        // The token is the whole Authorization value, with no scheme prefix added
                        // here.
                        headers["Authorization"] = dbUser.token
                        return headers
                    }
                }
                // When getInstance() returns null, the ?. call skips queueing, so neither listener
                // runs.
                AppController.getInstance()?.addToRequestQueue(stringRequest)
            } else {
                ShowLog.errorLog(TAG, "user is null")
            }
        }
    }

    /**
     * Follows the getCertificates flow for one member's records, with memberId in the path. Pages
     * 0 and 1 both reset the member certificate table, and a parse error also reports failure to
     * the caller.
     */
    fun getMemberCertificates(context: Context, currentPage: Int, memberId: Int, apiListener: ApiListener<Any>) {
        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
        } else {
            val dbUser = DBUserHandler().getUser()
            if (dbUser != null) {
                // For example, memberId 42 and page 3 give
                // "/api/mobile/v2/records/member/42/certificates/<date>/150/3?".
                val requestUrl = "/api/mobile/v2/records/member/" + memberId + "/certificates/" + DateUtils.getEncodedDate() + "/150/" + currentPage + "?"
                val signature = HmacManager.getHmac(requestUrl, "")
                val fullUrl = ApiConstants.Api.URL_BASE + requestUrl + "signature=" + signature

                Log.d(TAG, "member certificate url: $fullUrl")
                val stringRequest = object : StringRequest(Request.Method.GET, fullUrl, Response.Listener { response ->
                        try {
                            val jsonObject = JSONObject(response)
                            Log.d(TAG, "member certificate response: $response")
                            if (jsonObject.getBoolean("success")) {
                                val jsonArray = jsonObject.getJSONArray("result")
                                // The first page (0 or 1) replaces the table; later pages add
                                // their rows to it.
                                if (currentPage <= 1) DBMemberCertificateHandler().deleteAllCertificate()
                                for (i in 0 until jsonArray.length()) {
                                    val obj = jsonArray.get(i) as JSONObject
                                    val dbMemberCertificate = DBMemberCertificate()
                                    dbMemberCertificate.parse(obj)
                                    dbMemberCertificate.save()
                                }
                                apiListener.success(context.resources.getString(R.string.success))
                            } else {
                                apiListener.failure(context.resources.getString(R.string.failed))
                            }
                        } catch (e: Exception) {
                            ShowLog.errorLog(TAG, e.message + "")
                            apiListener.failure(context.resources.getString(R.string.failed))
                        }
                    }, Response.ErrorListener { error ->
                        ShowLog.errorLog(TAG, "Error:" + error.message)
                        apiListener.failure(context.resources.getString(R.string.failed))
                    }) {

                    override fun getBodyContentType(): String {
                        return String.format("application/json")
                    }

                    override fun getHeaders(): MutableMap<String, String> {
                        val headers = HashMap<String, String>()
                        headers["Accept"] = "application/json"
                        headers["Content-Type"] = "application/json"
                        headers["Authorization"] = dbUser.token
                        // The token is filtered out of the logged map, so only Accept and
                        // Content-Type appear in the log.
                        Log.d(TAG, "header: " + headers.filterKeys { it != "Authorization" })
                        return headers
                    }
                }
                AppController.getInstance()?.addToRequestQueue(stringRequest)
            } else {
                ShowLog.errorLog(TAG, "user is null")
            }
        }
    }

    /**
     * Requests the certificate image for courseId and passes the response body to
     * apiListener.success unparsed, with nothing saved to the database.
     */
    fun getCertificatesDetail(context: Context, courseId: Int, apiListener: ApiListener<Any>) {
        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
        } else {
            val dbUser = DBUserHandler().getUser()
            if (dbUser != null) {
                // For example, courseId 7 gives "/api/mobile/v2/member/certificate/7/image?".
                // Unlike the list calls, there is no date or paging segment.
                val requestUrl = "/api/mobile/v2/member/certificate/$courseId/image?"
                val signature = HmacManager.getHmac(requestUrl, "")
                val fullUrl = ApiConstants.Api.URL_BASE + requestUrl + "signature=" + signature
                Log.e(TAG, "url: $fullUrl")

                val stringRequest = object : StringRequest(Request.Method.GET, fullUrl, Response.Listener { response ->
                        Log.e(TAG, "certificate detail response: $response")
                        apiListener.success(response)
                    }, Response.ErrorListener { error ->
                        apiListener.success(fullUrl)
                        ShowLog.errorLog(TAG, "Error:" + error.message)
                    }) {

                    override fun getBodyContentType(): String {
                        return String.format("application/json")
                    }

                    override fun getHeaders(): MutableMap<String, String> {
                        val headers = HashMap<String, String>()
                        headers["Accept"] = "application/json"
                        headers["Content-Type"] = "application/json"
                        headers["Authorization"] = dbUser.token
                        // As in getMemberCertificates, the Authorization entry is left out of the
                        // logged headers.
                        Log.e(TAG, "header " + headers.filterKeys { it != "Authorization" })
                        return headers
                    }
                }
                AppController.getInstance()?.addToRequestQueue(stringRequest)
            } else {
                ShowLog.errorLog(TAG, "user is null")
            }

        }

    }
}
