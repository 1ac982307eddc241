/*
 * Volley StringRequest whose only additions are a JSON content type and a header set built from
 * the accessToken string passed to the constructor. It does not override the body, so the base
 * StringRequest handling applies, and the raw response string goes to the given listener.
 */
package com.obvevio.hiuphub_android.support.apiHandlers

import android.content.Context
import android.util.Log

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.constants.ApiConstants

class OliveNewsFeedRequest(
        private val handler: ApiOliveNewsHandler,
        private val accessToken: String,
        private val url: String,
        private val pageNumber: Int,
        private val apiListener: ApiListener<Any>,
        private val context: Context,
        method: Int,
        url1: String?,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
) : StringRequest(method, url1, listener, errorListener) {

    override fun getBodyContentType(): String {
        return String.format("application/json")
    }

    /**
     * The token here is a fixed constructor value rather than one read from DBUser, so a token
     * that changes later is not picked up by this request instance.
     */
    override fun getHeaders(): Map<String, String> {
        val params = HashMap<String, String>()
        params["Accept"] = "application/json"
        params["Content-Type"] = "application/json"
        params["Authorization"] = accessToken
        params["Origin"] = ApiConstants.Api.origin
        // The access token is left out of the log
        Log.d(handler.TAG, (params - "Authorization").toString())
        // Only the logged copy lacks Authorization; Log.d prints that copy through Map's toString,
        // as key=value pairs inside braces.
        return params
    }
}
