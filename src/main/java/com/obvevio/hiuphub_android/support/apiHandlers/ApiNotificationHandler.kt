/*
 * Fetches one page of the signed-in member's notifications from the server and stores them in the
 * local database. getNotification first checks connectivity and the stored user, then builds a
 * query from the page number and perPage, signs that path with HmacManager and queues a GET
 * StringRequest on AppController's queue. The response handler clears stored notifications on page
 * 0, then saves each row of the "notifications" array with its three dates. The ApiListener
 * receives success(true) or a failure message string once the request completes.
 */
package com.obvevio.hiuphub_android.support.apiHandlers

import android.content.Context
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.connectivity.Connectivity
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.constants.VariableConstant
import com.obvevio.hiuphub_android.support.database.handler.DBNotificationHandler
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.DBDate
import com.obvevio.hiuphub_android.support.database.tables.DBNotification
import com.obvevio.hiuphub_android.support.helper.AppController
import com.obvevio.hiuphub_android.support.security.HmacManager
import com.obvevio.hiuphub_android.support.utils.JsonUtils
import com.obvevio.hiuphub_android.support.utils.ShowLog
import org.json.JSONObject

class ApiNotificationHandler {
    val TAG = "APINotificationHandler"

    /**
     * Sent as per_page with every page number; it is a var, so a caller can change it before a
     * call.
     */
    var perPage = 5

    /**
     * Page 0 wipes stored notifications before saving and later pages only add rows, so a refresh
     * should start from page 0.
     */
    fun getNotification(context:Context, currentPage:Int, apiListener : ApiListener<Any>) {
        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
        } else {

            val user = DBUserHandler().getUser()

            if (user != null) {

                val app_id ="YOUR_APP_ID"

                val url_params =
                    "/api/v2/web/client/" +
                            "notification/member/notifications/webapp/?app_id=$app_id&page=$currentPage&per_page=$perPage"

                // Only the path and query are signed, not the base URL, and app_signature is
                // appended after signing, so it is not part of the signed text.
                val signature = HmacManager.getHmac(url_params, "")

                val url = ApiConstants.Api.URL_BASE + url_params + "&app_signature=" + signature

                ShowLog.debugLog(TAG,"currentPage: $currentPage")

                ShowLog.debugLog(TAG, "url: $url")
                ShowLog.debugLog(TAG, "signature: $signature")

                val stringRequest =
                    object : StringRequest(
                        Method.GET,
                        url,
                        Response.Listener {
                            ShowLog.debugLog(TAG, it)
                            // Page 0 replaces the stored notifications with the member's ones
                            // the server returns.
                            if (currentPage == 0) DBNotificationHandler().deleteAllNotifications()
                            // getJSONArray throws if the key is missing or the body is not JSON;
                            // on page 0 the table has already been cleared by then.
                            val rows = JSONObject(it).getJSONArray("notifications")
                            for (i in 0 until rows.length()) {
                                val row = rows.getJSONObject(i)
                                DBNotification().apply {
                                    // Each cast assumes parseValue returns the requested type for
                                    // that constant; any other type throws ClassCastException
                                    // here.
                                    notificationId = JsonUtils.parseValue(row, "id", VariableConstant.INT) as Int
                                    notificationMessage = JsonUtils.parseValue(row, "message", VariableConstant.STRING) as String
                                    // Each DBDate is saved as soon as it is parsed, before the
                                    // notification itself is saved after apply.
                                    sentAt = (JsonUtils.parseValue(row, "sent_at", VariableConstant.DB_DATE) as DBDate).apply { save() }
                                    createdAt = (JsonUtils.parseValue(row, "created_at", VariableConstant.DB_DATE) as DBDate).apply { save() }
                                    updatedAt = (JsonUtils.parseValue(row, "updated_at", VariableConstant.DB_DATE) as DBDate).apply { save() }
                                }.save()
                            }
                            // The rows are stored above; the listener is told only of success.
                            apiListener.success(true)
                        },
                        Response.ErrorListener { error ->
                            ShowLog.errorLog(TAG, "Error: ${error.message}")
                            apiListener.failure(context.resources.getString(R.string.unableToGetData))
                        }
                    ) {


                        // Headers are built on each call, and Authorization carries the token of
                        // the user read when the request was created.
                        override fun getHeaders(): MutableMap<String, String> {

                            val headers = HashMap<String, String>()

                            headers["Accept"] = "application/json"
                            headers["Content-Type"] = "application/json"
                            headers["Authorization"] = user.token

                            // The auth token is masked so it never reaches the log
                            val loggedHeaders = HashMap(headers)
                            loggedHeaders["Authorization"] = "***"
                            ShowLog.formattedLog(TAG, " header: $loggedHeaders")
                            return headers
                        }
                    }

                // Adding request to request queue
                AppController.getInstance()?.addToRequestQueue(stringRequest)


            } else {
                // With no stored user no request is made, and the caller gets the same message as
                // for a failed request.
                ShowLog.errorLog(TAG, "user is null")
                apiListener.failure(context.resources.getString(R.string.unableToGetData))
            }
        }
    }
}
