/*
 * Volley StringRequest that sends no body, so the call is defined only by the URL and method
 * handed to the constructor plus the JSON and token headers built here. The token is taken from
 * dbUser each time headers are requested, and the server's string reply goes to the listener
 * supplied by the caller.
 */
package com.obvevio.hiuphub_android.support.apiHandlers

import android.content.Context

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.database.tables.DBUser
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBNewsComment

class ReactOnCommentRequest(
        private val handler: ApiOliveNewsHandler,
        private val dbUser: DBUser,
        private val url: String,
        private val dbNewsComment: DBNewsComment,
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
     * Builds a new map on each call, so a caller that changes a returned map does not affect the
     * next call.
     */
    override fun getHeaders(): Map<String, String> {
        val params = HashMap<String, String>()
        params["Accept"] = "application/json"
        params["Content-Type"] = "application/json"
        params["Authorization"] = dbUser.accessToken
        params["Origin"] = ApiConstants.Api.origin
        return params
    }

}
