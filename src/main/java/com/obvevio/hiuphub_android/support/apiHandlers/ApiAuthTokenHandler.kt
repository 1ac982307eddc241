/*
 * Requests an OAuth access token using the client-credentials grant. It POSTs the client id,
 * secret and grant type as form parameters to the token endpoint, and queues the request on the
 * shared AppController queue. The raw response body goes to the listener unparsed, so the caller
 * has to extract the token. Any Volley error becomes "failed", and being offline yields the
 * localized no-connection message.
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
import com.obvevio.hiuphub_android.support.helper.AppController
import com.obvevio.hiuphub_android.support.utils.ShowLog

class ApiAuthTokenHandler {

    val TAG = "ApiAuthTokenHandler"

    fun getAuthToken(
        context: Context,
        apiListener: ApiListener<String>
    ) {

        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
        } else {


            val authTokenApiURL = ApiConstants.Api.hiupBaseUrl + "/oauth/token"

            val clientId = ApiConstants.Api.HIUPHUB_CLIENT_ID

            val clientSecret = ApiConstants.Api.HIUPHUB_SECRET_KEY

            val authTokenRequest = object : StringRequest(
                Method.POST,
                authTokenApiURL,
                Response.Listener { response ->
                    // the response carries the access token, so it is not logged
                    Log.d(TAG, "success response received")
                    // The body is passed through whole. Parsing and storing the token is left to
                    // the listener.
                    apiListener.success(response)
                },
                Response.ErrorListener { error ->
                    Log.e(TAG, "auth failed response: ${error.message}")
                    apiListener.failure("failed")
                }) {

                // Volley calls this when it encodes the POST body, so the masked log entry is
                // written each time the body is built.
                override fun getParams(): Map<String, String>? {
                    val params = HashMap<String, String>()

                    params["client_id"] = clientId
                    params["client_secret"] = clientSecret
                    params["grant_type"] = "client_credentials"


                    // log the body without the client secret
                    val loggedParams = HashMap(params)
                    // loggedParams is a separate copy, so masking it leaves the real secret in
                    // params, which is what gets sent.
                    loggedParams["client_secret"] = "***"
                    ShowLog.formattedLog("$TAG body: ", loggedParams)


                    return params
                }
            }




            // If AppController has no instance, no request is sent and the listener is never
            // called.
            AppController.getInstance()?.addToRequestQueue(authTokenRequest)
        }
    }
}
