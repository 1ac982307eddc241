/*
 * Fetches audit lists and audit detail URLs from the server and reports each outcome through an
 * ApiListener. Each method checks connectivity, loads the stored user, builds a path, signs that
 * path with an HMAC appended as the only query parameter, and queues a Volley GET on the shared
 * AppController queue with the user's token as the Authorization header. The two list methods page
 * through results 150 at a time: page 1 clears its local table before saving, and every row of
 * every page is saved. The two detail methods store nothing and hand back a URL from the response.
 * Callers must request pages in order from 1, because a page 1 response that arrives late wipes
 * rows saved from later pages.
 */
package com.obvevio.hiuphub_android.support.apiHandlers

import android.content.Context
import android.util.Log

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.connectivity.Connectivity
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.database.handler.DBAuditHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.DBAudit
import com.obvevio.hiuphub_android.support.database.tables.DBAuditSubmitted
import com.obvevio.hiuphub_android.support.helper.AppController
import com.obvevio.hiuphub_android.support.security.HmacManager
import com.obvevio.hiuphub_android.support.utils.DateUtils
import com.obvevio.hiuphub_android.support.utils.ShowLog

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApiAuditHandler {

    val TAG = "ApiAuditHandler"

    fun getAuditForm(
        context: Context,
        currentPage: Int,
        apiListener: ApiListener<String>
    ) {

        // When offline no request is made, and the listener gets the localized no-connection
        // message instead of "failed", so the caller can show it as is.
        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
        } else {

            val dbuser = DBUserHandler().getUser()

            // With no stored user the method ends here and the listener is never called, so a
            // caller waiting on a callback gets none.
            dbuser?.let { dbUser ->

                val encodedDate = DateUtils.getEncodedDate()

                // 150 audits per page
                val path = "/api/mobile/v2/audits/" + encodedDate + "/150/" + currentPage + "?"

                // The HMAC covers the path including its trailing "?", with an empty second
                // argument, and the signature is then appended right after that "?". For example,
                // page 2 gives ".../audits/<encodedDate>/150/2?signature=<hmac>".
                val signature = HmacManager.getHmac(path, "")

                val apiURL = ApiConstants.Api.URL_BASE + path + "signature=" + signature

                val auditApiRequest = object : StringRequest(
                    Method.GET,
                    apiURL,
                    Response.Listener { response ->
                        ShowLog.debugLog(TAG, " audit success response: $response")
                        try {
                            val responseObj = JSONObject(response)
                            // getBoolean throws a JSONException when "success" is missing or not a
                            // boolean, which sends the flow to the catch branch and reports
                            // "failed".
                            val success = responseObj.getBoolean("success")
                            if (success) {

                                // The table is cleared only after a successful first page arrives,
                                // so a failed refresh keeps the old rows, while later pages append
                                // to what page 1 stored.
                                if (currentPage == 1) {
                                    DBAuditHandler().deleteAllAudit()
                                }

                                val jsonArray: JSONArray = responseObj.getJSONArray("result")
                                // Rows are saved one at a time. A JSONException partway through
                                // keeps the rows already saved and still reports "failed". An
                                // empty "result" array saves nothing but reports success.
                                for (i in 0 until jsonArray.length()) {
                                    val auditObject = jsonArray.getJSONObject(i)
                                    val dBAudit = DBAudit()
                                    dBAudit.parse(auditObject)
                                    dBAudit.save()
                                }

                                apiListener.success("success")
                            } else {
                                apiListener.failure("failed")
                            }

                        } catch (jEx: JSONException) {
                            Log.e(TAG, "json Ex: ${jEx.message}")
                            apiListener.failure("failed")
                        }
                    },
                    Response.ErrorListener { error ->
                        ShowLog.errorLog(TAG, "success response: ${error.message}")
                        apiListener.failure("failed")
                    }) {
                    override fun getBodyContentType(): String {
                        return String.format("application/json")
                    }

                    override fun getHeaders(): Map<String, String> {
                        val headers = HashMap<String, String>()
                        headers["Accept"] = "application/json"
                        headers["Content-Type"] = "application/json"
                        // The token comes from the user loaded when the request was built. It is
                        // not read again when Volley sends the request.
                        headers["Authorization"] = dbUser.token
                        return headers
                    }
                }


                // If AppController has no instance, the safe call drops the request and neither
                // listener method runs.
                AppController.getInstance()?.addToRequestQueue(auditApiRequest)
            }
        }
    }

    /**
     * Works like getAuditForm, but for the member's submitted audits, and stores rows as
     * DBAuditSubmitted. Page 1 clears only the submitted table, so the two lists refresh
     * independently.
     */
    fun getSubmittedAudit(context: Context, currentPage: Int, apiListener: ApiListener<String>) {

        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
        } else {

            val dbuser = DBUserHandler().getUser()

            dbuser?.let { dbUser ->

                val encodedDate = DateUtils.getEncodedDate()

                // 150 submitted audits per page
                val path =
                    "/api/mobile/v2/member/audits/" + encodedDate + "/150/" + currentPage + "?"

                val signature = HmacManager.getHmac(path, "")

                val apiURL = ApiConstants.Api.URL_BASE + path + "signature=" + signature

                val auditApiRequest = object : StringRequest(
                    Method.GET,
                    apiURL,
                    Response.Listener { response ->
                        ShowLog.debugLog(TAG, " audit submitted success response: $response")
                        try {
                            val responseObj = JSONObject(response)
                            val success = responseObj.getBoolean("success")
                            if (success) {

                                if (currentPage == 1) {
                                    // Only submitted rows are removed here. Rows stored by
                                    // getAuditForm stay.
                                    DBAuditHandler().deleteAllSubmittedAudit()
                                }


                                val jsonArray: JSONArray = responseObj.getJSONArray("result")
                                for (i in 0 until jsonArray.length()) {
                                    val auditObject = jsonArray.getJSONObject(i)
                                    val dBAuditSubmitted = DBAuditSubmitted()
                                    dBAuditSubmitted.parse(auditObject)
                                    dBAuditSubmitted.save()
                                }

                                apiListener.success("success")

                            } else {
                                apiListener.failure("failed")
                            }

                        } catch (jEx: JSONException) {
                            Log.e(TAG, "json Ex: ${jEx.message}")
                            apiListener.failure("failed")
                        }
                    },
                    Response.ErrorListener { error ->
                        ShowLog.errorLog(TAG, "success response: ${error.message}")
                        apiListener.failure("failed")
                    }) {
                    override fun getBodyContentType(): String {
                        return String.format("application/json")
                    }

                    override fun getHeaders(): Map<String, String> {
                        val headers = HashMap<String, String>()
                        headers["Accept"] = "application/json"
                        headers["Content-Type"] = "application/json"
                        headers["Authorization"] = dbUser.token
                        return headers
                    }
                }


                AppController.getInstance()?.addToRequestQueue(auditApiRequest)
            }
        }
    }

    /**
     * Resolves the launch URL for one audit. On success the listener receives that URL string
     * instead of "success", and nothing is written to the database.
     */
    fun getAuditFormDetail(
        context: Context,
        dbAudit: DBAudit,
        apiListener: ApiListener<String>
    ) {

        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
        } else {

            val dbuser = DBUserHandler().getUser()

            dbuser?.let { dbUser ->


                val auditId = dbAudit.auditId

                // The audit id goes into the path unescaped, and it is part of the signed string,
                // so the signature changes for each audit.
                val path =
                    "/api/mobile/v2/member/audit/" + auditId + "?"

                val signature = HmacManager.getHmac(path, "")

                val apiURL = ApiConstants.Api.URL_BASE + path + "signature=" + signature

                Log.e(TAG, "url: $apiURL")

                val auditApiRequest = object : StringRequest(
                    Method.GET,
                    apiURL,
                    Response.Listener { response ->
                        ShowLog.debugLog(TAG, " audit submitted success response: $response")
                        try {
                            val responseObj = JSONObject(response)
                            val success = responseObj.getBoolean("success")
                            if (success) {

                                // getString throws when "launch_url" is absent, so a response with
                                // success true but no URL is still reported as "failed".
                                val url = responseObj.getString("launch_url")

                                apiListener.success(url)

                            } else {
                                apiListener.failure("failed")
                            }

                        } catch (jEx: JSONException) {
                            Log.e(TAG, "json Ex: ${jEx.message}")
                            apiListener.failure("failed")
                        }
                    },
                    Response.ErrorListener { error ->
                        ShowLog.errorLog(TAG, "success response: ${error.message}")
                        apiListener.failure("failed")
                    }) {
                    override fun getBodyContentType(): String {
                        return String.format("application/json")
                    }

                    override fun getHeaders(): Map<String, String> {
                        val headers = HashMap<String, String>()
                        headers["Accept"] = "application/json"
                        headers["Content-Type"] = "application/json"
                        headers["Authorization"] = dbUser.token
                        return headers
                    }
                }


                AppController.getInstance()?.addToRequestQueue(auditApiRequest)
            }
        }
    }

    /**
     * Same flow as getAuditFormDetail, but it uses the submitted audit's auditSubmittedId, the
     * "view" path, and returns "view_url" instead.
     */
    fun getAuditSubmittedDetail(
        context: Context,
        dbAuditSubmitted: DBAuditSubmitted,
        apiListener: ApiListener<String>
    ) {

        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
        } else {

            val dbuser = DBUserHandler().getUser()

            dbuser?.let { dbUser ->


                val auditId = dbAuditSubmitted.auditSubmittedId

                val path =
                    "/api/mobile/v2/member/audit/view/" + auditId + "?"

                val signature = HmacManager.getHmac(path, "")

                val apiURL = ApiConstants.Api.URL_BASE + path + "signature=" + signature

                Log.e(TAG, "url: $apiURL")

                val auditApiRequest = object : StringRequest(
                    Method.GET,
                    apiURL,
                    Response.Listener { response ->
                        ShowLog.debugLog(TAG, " audit submitted success response: $response")
                        try {
                            val responseObj = JSONObject(response)
                            val success = responseObj.getBoolean("success")
                            if (success) {

                                // A missing "view_url" raises a JSONException, which the catch
                                // below turns into "failed".
                                val url = responseObj.getString("view_url")

                                apiListener.success(url)

                            } else {
                                apiListener.failure("failed")
                            }

                        } catch (jEx: JSONException) {
                            Log.e(TAG, "json Ex: ${jEx.message}")
                            apiListener.failure("failed")
                        }
                    },
                    Response.ErrorListener { error ->
                        ShowLog.errorLog(TAG, "success response: ${error.message}")
                        apiListener.failure("failed")
                    }) {
                    override fun getBodyContentType(): String {
                        return String.format("application/json")
                    }

                    override fun getHeaders(): Map<String, String> {
                        val headers = HashMap<String, String>()
                        headers["Accept"] = "application/json"
                        headers["Content-Type"] = "application/json"
                        headers["Authorization"] = dbUser.token
                        return headers
                    }
                }


                // As in the other methods, a missing AppController instance drops the request
                // silently.
                AppController.getInstance()?.addToRequestQueue(auditApiRequest)
            }
        }
    }
}
