/*
 * Volley StringRequest with no body that uses the caller's URL and method and adds JSON
 * content-type and authorization headers. The token comes from dbUser when Volley asks for
 * headers; the reply string reaches the given listener, and failures go to errorListener.
 */
package com.obvevio.hiuphub_android.support.apiHandlers

import android.content.Context
import android.util.Log

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.database.tables.DBUser
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBNewsComment

class RepliesOnCommentRequest(
        private val handler: ApiOliveNewsHandler,
        private val dbUser: DBUser,
        private val url: String,
        private val dbComment: DBNewsComment,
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
     * Headers are rebuilt on each call, and Origin is the shared ApiConstants.Api.origin value.
     */
    override fun getHeaders(): Map<String, String> {
        val params = HashMap<String, String>()
        params["Accept"] = "application/json"
        params["Content-Type"] = "application/json"
        params["Authorization"] = dbUser.accessToken
        params["Origin"] = ApiConstants.Api.origin
        // The access token is left out of the log
        Log.d(handler.TAG, "params: ${params - "Authorization"}")
        // The template above rendered the trimmed copy through Map's toString as key=value pairs;
        // the map returned here still contains Authorization.
        return params
    }


}
