/*
 * Volley StringRequest that sends no body of its own and differs from a plain StringRequest only
 * in its JSON content type and headers. Volley calls getHeaders while it builds the HTTP request,
 * so the token is read from dbUser at send time, not when the object is constructed. The response
 * string goes to the listener passed in, and errors go to errorListener.
 */
package com.obvevio.hiuphub_android.support.apiHandlers

import android.content.Context
import android.util.Log

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.database.tables.DBUser
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBOliveNews
import com.google.gson.Gson

class CommentOnNewsRequest(
        private val handler: ApiOliveNewsHandler,
        private val dbUser: DBUser,
        private val url: String,
        private val page: Int,
        private val oliveNews: DBOliveNews,
        private val apiListener: ApiListener<Any>,
        private val context: Context,
        method: Int,
        url1: String?,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
) : StringRequest(method, url1, listener, errorListener) {

    /**
     * String.format with no arguments returns the pattern unchanged, so this is always the fixed
     * text application/json.
     */
    override fun getBodyContentType(): String {
        return String.format("application/json")
    }

    /**
     * Builds a fresh map on each call with four headers; Authorization carries dbUser.accessToken
     * exactly as stored, with no scheme prefix added here.
     */
    override fun getHeaders(): Map<String, String> {
        val params = HashMap<String, String>()
        params.put("Accept", "application/json")
        params.put("Content-Type", "application/json")
        params.put("Authorization", dbUser.accessToken)
        params.put("Origin", ApiConstants.Api.origin)
        // The access token is left out of the log
        Log.w(handler.TAG, "params: " + Gson().toJson(params - "Authorization"))
        // The map returned to Volley still holds Authorization, because the minus above made a
        // separate copy that is used only for the log line.
        return params
    }

}
