/*
 * Any network or server error becomes apiListener.failure with the localized R.string.failed
 * string; the VolleyError argument is ignored.
 */
package com.obvevio.hiuphub_android.support.apiHandlers

import android.content.Context

import com.android.volley.Response
import com.android.volley.VolleyError
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener

class PostRepliesOnNewsCommentErrorListener(
        private val apiListener: ApiListener<Any>,
        private val context: Context
) : Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError) {
        apiListener.failure(context.getString(R.string.failed))
    }

}
