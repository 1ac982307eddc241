/*
 * A Volley error listener for replies that ignores the VolleyError and reports the generic failed
 * string to the stored ApiListener.
 */
package com.obvevio.hiuphub_android.support.apiHandlers

import android.content.Context

import com.android.volley.Response
import com.android.volley.VolleyError
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener

class ReactOnReplyErrorListener (private val apiListener: ApiListener<Any>, private val context: Context) : Response.ErrorListener{
    override fun onErrorResponse(error: VolleyError?) {
        apiListener.failure(context.getString(R.string.failed))
    }
}
