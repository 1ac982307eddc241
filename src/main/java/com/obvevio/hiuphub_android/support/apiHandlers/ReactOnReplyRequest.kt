/*
 * A Volley string request for reacting to a comment reply. The method, url1 and callbacks go
 * straight to StringRequest, while this class only sets the JSON content type and the Accept,
 * Content-Type, Authorization and Origin headers.
 */
package com.obvevio.hiuphub_android.support.apiHandlers

import android.content.Context

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.database.tables.DBUser
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBCommentReplies

/**
 * The request is sent to url1; the stored url field is a separate value.
 */
class ReactOnReplyRequest (private val handler: ApiOliveNewsHandler,
                           private val dbUser : DBUser,
                           private val url : String,
                           private val dbReplies: DBCommentReplies,
                           private val apiListener: ApiListener<Any>,
                           private val context: Context,
                           method: Int,
                           url1: String,
                           listener: Response.Listener<String>,
                           errorListener: Response.ErrorListener
) : StringRequest(method, url1, listener, errorListener) {

    override fun getBodyContentType(): String {
        return String.format("application/json")
    }

    override fun getHeaders(): MutableMap<String, String> {
        val headers : MutableMap<String,String> = HashMap()
        headers["Accept"] = "application/json"
        headers["Content-Type"] = "application/json"
        // The header is filled from dbUser.accessToken when Volley asks for headers.
        headers["Authorization"] = dbUser.accessToken
        headers["Origin"] = ApiConstants.Api.origin
        return headers
    }

}
