/*
 * A Volley string request for liking or unliking a news item. The method, url1 and both callbacks
 * pass straight to StringRequest; only the content type and headers are customised. Volley calls
 * getHeaders when it sends the request, so the user's access token is read at that point.
 */
package com.obvevio.hiuphub_android.support.apiHandlers

import android.content.Context

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.database.tables.DBUser
import com.obvevio.hiuphub_android.support.database.tables.oliveNews.DBOliveNews

/**
 * The request goes to url1, the superclass URL parameter, which is a separate value from the
 * stored url field.
 */
class ReactOnNewsLikeUnlikeRequest (private val handler: ApiOliveNewsHandler,
                                    private val dbUser : DBUser,
                                    private val url : String,
                                    private val action : String,
                                    private val oliveNews: DBOliveNews,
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
        // The Authorization header carries accessToken as it is, with no scheme prefix.
        headers["Authorization"] = dbUser.accessToken
        // Origin comes from ApiConstants, the same value used by the reply and poll requests.
        headers["Origin"] = ApiConstants.Api.origin
        return headers
    }

}
