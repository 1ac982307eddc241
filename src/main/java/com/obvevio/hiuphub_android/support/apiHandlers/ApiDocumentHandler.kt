/*
 * Each public method builds a request path, and for POSTs a JSON body, then hands both to send
 * with a lambda that turns a successful reply into the listener's value. send checks the
 * connection, loads the stored user for its token, signs the path and queues a Volley
 * StringRequest through AppController. The lambdas run inside the response listener, so the table
 * writes for the list calls happen when the reply arrives. An exception inside a lambda is
 * reported as a failure.
 */
package com.obvevio.hiuphub_android.support.apiHandlers

import android.content.Context

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.connectivity.Connectivity
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.database.handler.DBDocumentHandler
import com.obvevio.hiuphub_android.support.database.handler.DBDocumentToAddHandler
import com.obvevio.hiuphub_android.support.database.handler.DBMemberDocumentHandler
import com.obvevio.hiuphub_android.support.database.handler.DBRecordMemberDocumentHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.DBDocumentToAdd
import com.obvevio.hiuphub_android.support.database.tables.DBMemberDocument
import com.obvevio.hiuphub_android.support.database.tables.DBRecordMemberDocument
import com.obvevio.hiuphub_android.support.helper.AppController
import com.obvevio.hiuphub_android.support.security.HmacManager
import com.obvevio.hiuphub_android.support.utils.DateUtils
import com.obvevio.hiuphub_android.support.utils.ShowLog

import org.json.JSONObject

/**
 * The member's documents: the stored ones, the document types that can be added, and creating a
 * member document then uploading its image. Signed like the other URL_BASE calls; paged lists
 * replace their table on page 1 (or on every page for a record member's documents).
 */
class ApiDocumentHandler {

    val TAG = "ApiDocumentHandler"

    fun getDocuments(context: Context, currentPage: Int, apiListener: ApiListener<String>) {
        val path = "/api/mobile/v2/member/documents/" + DateUtils.getEncodedDate() + "/150/" + currentPage + "?"
        // The lambda here returns a String, so the listener, cast to ApiListener<Any> to fit send,
        // still receives only Strings.
        send(context, Request.Method.GET, path, null, apiListener as ApiListener<Any>) { result ->
            if (currentPage == 1) {
                // Page 1 empties DBDocument as well as DBMemberDocument, although only
                // DBMemberDocument rows are saved below.
                DBMemberDocumentHandler().deleteAllDocument()
                DBDocumentHandler().deleteAllDocument()
            }
            val list = result.getJSONArray("result")
            for (i in 0 until list.length()) {
                // Each element is parsed into a new row and saved at once, so if the third element
                // throws, two rows stay saved and send reports a failure.
                DBMemberDocument().apply { parse(list.getJSONObject(i)) }.save()
            }
            context.resources.getString(R.string.success)
        }
    }

    fun getDocumentsToAdd(context: Context, currentPage: Int, apiListener: ApiListener<String>) {
        val path = "/api/mobile/v2/documents/" + DateUtils.getEncodedDate() + "/150/" + currentPage + "?"
        send(context, Request.Method.GET, path, null, apiListener as ApiListener<Any>) { result ->
            if (currentPage == 1) DBDocumentToAddHandler().deleteAllDocument()
            val list = result.getJSONArray("result")
            for (i in 0 until list.length()) {
                DBDocumentToAdd().apply { parse(list.getJSONObject(i)) }.save()
            }
            context.resources.getString(R.string.success)
        }
    }

    /** Creates the member's document of type documentId; success gives its id as a String. */
    fun getMemberDocument(context: Context, documentId: String, expiryDate: String, apiListener: ApiListener<Any>) {
        val body = JSONObject()
        // A non-numeric documentId throws NumberFormatException here, before send runs, so the
        // exception reaches the caller instead of the listener.
        body.put("document_id", documentId.toInt())
        body.put("expires_at", expiryDate)
        send(context, Request.Method.POST, "/api/mobile/v2/member/document?", body.toString(), apiListener) { result ->
            result.getJSONObject("result").getInt("id").toString()
        }
    }

    fun uploadDocument(context: Context, base64Image: String, memberDocumentId: String, apiListener: ApiListener<Any>) {
        val body = JSONObject()
        body.put("upload_file", base64Image)
        // memberDocumentId goes into the path as given, matching the String id that
        // getMemberDocument reports on success. The base64 image is the only field in the body.
        send(context, Request.Method.POST, "/api/mobile/v2/member/document/$memberDocumentId/upload?", body.toString(), apiListener) {
            context.resources.getString(R.string.success)
        }
    }

    fun getRecordMemberDocument(context: Context, currentPage: Int, memberId: Int, apiListener: ApiListener<Any>) {
        val path = "/api/mobile/v2/records/member/" + memberId + "/documents/" + DateUtils.getEncodedDate() + "/150/" + currentPage + "?"
        send(context, Request.Method.GET, path, null, apiListener) { result ->
            DBRecordMemberDocumentHandler().deleteAllRecordMemberDocument()
            val list = result.getJSONArray("result")
            for (i in 0 until list.length()) {
                DBRecordMemberDocument().apply { parse(list.getJSONObject(i)) }.save()
            }
            context.resources.getString(R.string.success)
        }
    }

    /**
     * Sends one signed request with the stored user's credentials. onSuccess turns a reply whose
     * "success" is true into the value given to the listener; anything else is a failure.
     */
    private fun send(context: Context, method: Int, path: String, body: String?,
                     apiListener: ApiListener<Any>, onSuccess: (JSONObject) -> Any) {
        // When offline, the listener gets the no-connection message and nothing is queued.
        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
            return
        }
        val dbUser = DBUserHandler().getUser()
        // With no stored user, the call only logs and returns here.
        if (dbUser == null) {
            ShowLog.errorLog(TAG, "user is null")
            return
        }
        // The signature covers the path, including its trailing "?", and the body text. GET calls
        // sign an empty body.
        val signature = HmacManager.getHmac(path, body ?: "")
        // Every path ends in "?", so the signature becomes the only query parameter. For example,
        // "/api/mobile/v2/member/document?" becomes URL_BASE +
        // "/api/mobile/v2/member/document?signature=" + signature.
        val url = ApiConstants.Api.URL_BASE + path + "signature=" + signature
        val request = object : StringRequest(method, url, Response.Listener { response ->
            try {
                val jsonObject = JSONObject(response)
                // A missing or non-boolean "success" throws and falls into the catch below, as
                // does any exception from onSuccess.
                if (jsonObject.getBoolean("success")) {
                    apiListener.success(onSuccess(jsonObject))
                } else {
                    apiListener.failure(context.resources.getString(R.string.failed))
                }
            } catch (e: Exception) {
                ShowLog.errorLog(TAG, e.message + "")
                apiListener.failure(context.resources.getString(R.string.failed))
            }
        }, Response.ErrorListener { error ->
            ShowLog.errorLog(TAG, "Error:" + error.message)
            // Volley reports network errors, timeouts and non-2xx statuses here once the retry
            // policy is used up.
            apiListener.failure(context.resources.getString(R.string.failed))
        }) {
            override fun getBodyContentType(): String = "application/json"

            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Accept"] = "application/json"
                headers["Content-Type"] = "application/json"
                headers["Authorization"] = dbUser.token
                return headers
            }

            override fun getBody(): ByteArray? = body?.toByteArray(Charsets.UTF_8)
        }
        // The timeout is 20000 ms, with one retry and Volley's default backoff multiplier.
        request.retryPolicy = DefaultRetryPolicy(20000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // If AppController.onCreate has not run, getInstance returns null and nothing is queued.
        AppController.getInstance()?.addToRequestQueue(request)
    }
}
