/*
 * Fetches the organisation details from a signed GET endpoint and replaces the locally stored
 * organisation with the result. The path is a connectivity check, then a lookup of the stored
 * user, then an HMAC signature over the endpoint path, and finally a Volley StringRequest queued
 * on the app-wide request queue. The response callback parses the JSON, rewrites the organisation
 * table and reports success or failure to the ApiListener as a localised string.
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
import com.obvevio.hiuphub_android.support.database.handler.DBOrganisationHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.DBOrganisation
import com.obvevio.hiuphub_android.support.helper.AppController
import com.obvevio.hiuphub_android.support.security.HmacManager
import com.obvevio.hiuphub_android.support.utils.ShowLog

import org.json.JSONObject

/**
 * Holds no state between calls; each call of getOrganisationDetail builds and queues its own
 * request.
 */
class ApiOrganisationHandler {
    val tag : String = "ApiOrganisationHandler"

    fun getOrganisationDetail(context: Context, apiListener: ApiListener<Any>) {
        // Without a connection the listener fails at once and no request is built.
        if (!Connectivity.isConnected(context)) {
            //if there is no internet connectivity available
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
        } else {
            // A stored user is required because its token fills the Authorization header; without
            // one nothing is sent and only a log line is written.
            val dbUser = DBUserHandler().getUser()
            if (dbUser != null) {
                val endPoint = "/api/mobile/v2/organisation/details?"
                // The signature covers the endpoint path, trailing '?' included, with an empty
                // second argument; the same string is then put into the URL, so editing the path
                // changes both together.
                val signature = HmacManager.getHmac(endPoint, "")
                // For example, URL_BASE + "/api/mobile/v2/organisation/details?" + "signature=" +
                // sig; the trailing '?' starts the query string that carries the signature.
                val url = ApiConstants.Api.URL_BASE + endPoint + "signature=" + signature

                Log.e(tag, "getOrganisationDetail url: " + url)

                // An anonymous subclass lets the headers and content type be overridden; both
                // callbacks run later, when Volley delivers the result.
                val strRequest = object : StringRequest(Method.GET, url,
                    Response.Listener<String> { response ->
                        Log.e(tag, "organisation success response: $response")

                        try {
                            val responseJson = JSONObject(response)
                            // The flag is read as text and compared with "true"; any other value
                            // counts as failure, and a missing key throws and lands in the catch.
                            val successFlag = responseJson.getString("success")
                            if (successFlag == "true") {
                                // Existing organisation rows are cleared before saving, so the new
                                // record replaces them instead of being added beside them.
                                DBOrganisationHandler().deleteAllOrganisation()
                                val organisation = DBOrganisation()
                                // A missing or non-object "result" throws JSONException, which the
                                // catch turns into a failure callback.
                                organisation.parse(responseJson.getJSONObject("result"))
                                organisation.save()
                                apiListener.success(context.resources.getString(R.string.success))
                            }else{
                                apiListener.failure(context.resources.getString(R.string.failed))
                            }

                        } catch (e: Exception) {
                            // Any exception from parsing, deleting or saving is logged and
                            // reported as a generic failure.
                            ShowLog.errorLog(tag, "" + e.message)
                            apiListener.failure(context.resources.getString(R.string.failed))
                        }
                    },
                    Response.ErrorListener { error ->
                        ShowLog.errorLog(tag, "error: " + error.message)
                        // Network and HTTP errors carry no server message to the caller, only the
                        // generic failed string.
                        apiListener.failure(context.resources.getString(R.string.failed))
                    }) {
                    override fun getBodyContentType(): String {
                        return String.format("application/json")
                    }

                    override fun getHeaders(): MutableMap<String, String> {
                        val headers: MutableMap<String, String> = HashMap()
                        headers["Accept"] = "application/json"
                        headers["Content-Type"] = "application/json"
                        // The token is read from the user captured when the call started, at the
                        // moment Volley asks for headers.
                        headers["Authorization"] = dbUser.token
                        return headers
                    }
                }

                // Adding request to request queue
                AppController.getInstance()?.addToRequestQueue(strRequest)


            } else {
                //user not found in the app
                ShowLog.errorLog(tag, context.resources.getString(R.string.userNotFound))
            }
        }
    }
}
