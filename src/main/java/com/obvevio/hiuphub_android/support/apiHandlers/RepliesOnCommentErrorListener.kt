/*
 * Collapses every VolleyError into apiListener.failure with the localized R.string.failed text, so
 * the cause of the error is not passed on.
 */
package com.obvevio.hiuphub_android.support.apiHandlers

import android.content.Context

import com.android.volley.Response
import com.android.volley.VolleyError
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener

class RepliesOnCommentErrorListener(
        private val apiListener: ApiListener<Any>,
        private val context: Context
) : Response.ErrorListener {

    override fun onErrorResponse(e: VolleyError) {
        apiListener.failure(context.getString(R.string.failed))
    }
}
