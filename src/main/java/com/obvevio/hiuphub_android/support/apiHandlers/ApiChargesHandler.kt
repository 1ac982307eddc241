/*
 * Checks membership charges with one signed Volley GET request for the stored user. The relative
 * path is signed with HmacManager and an empty body, and the signature is appended to the base
 * URL. The request sends the user's token as its Authorization header. The caller's listener gets
 * the string "true" on a successful response and "failed" on a Volley error, and the response body
 * is only logged.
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
import com.obvevio.hiuphub_android.support.helper.AppController
import com.obvevio.hiuphub_android.support.security.HmacManager
import com.obvevio.hiuphub_android.support.utils.ShowLog

class ApiChargesHandler {

    val TAG = "ApiChargesHandler"

    fun getMembershipCharges(context: Context, apiListener: ApiListener<String>){
        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
        } else {
            val dbUser = DBUserHandler().getUser()
            if (dbUser != null) {
                // Unlike the certificate endpoints, this path has no mobile segment, date or page.
                val requestUrl = "/api/v2/member/membership/charges?"
                val signature = HmacManager.getHmac(requestUrl, "")

                val fullUrl = ApiConstants.Api.URL_BASE + requestUrl + "signature=" + signature
                ShowLog.debugLog(TAG,"url: $fullUrl")
                val stringRequest = object : StringRequest(Request.Method.GET, fullUrl, Response.Listener { response ->
                    Log.e(TAG, "success response: " + response)
                    // Success is reported whatever the body contains; only a Volley error leads to
                    // failure.
                    apiListener.success("true")
                }, Response.ErrorListener { error ->
                    Log.e(TAG, "error: " + error.message)
                    apiListener.failure("failed")
                }) {

                    override fun getBodyContentType(): String {
                        return String.format("application/json")
                    }

                    @Suppress("UNCHECKED_CAST")
                    override fun getHeaders(): MutableMap<String, String> {
                        // The map takes nullable values so the token can be assigned, then is cast
                        // to the non-null map type that getHeaders must return; the unchecked cast
                        // is why the warning is suppressed.
                        val headers = HashMap<String, String?>()
                        headers["Accept"] = "application/json"
                        headers["Content-Type"] = "application/json"
                        headers["Authorization"] = dbUser.token
                        // The token is filtered out before logging, so only the Accept and
                        // Content-Type entries are printed.
                        ShowLog.formattedLog("$TAG header: ", headers.filterKeys { it != "Authorization" })
                        return headers as MutableMap<String, String>
                    }
                }
                AppController.getInstance()?.addToRequestQueue(stringRequest)
            }
        }
    }
}
