/*
 * Sends a signed POST that buys a membership for the stored user. getPurchaseMembership checks
 * connectivity and a stored user, then builds a JSON body. It signs the endpoint path joined with
 * that body's JSON text and queues a Volley StringRequest whose body is the same JSON in UTF-8.
 * Offline status and network errors are reported through the ApiListener as localized failure
 * strings.
 */
package com.obvevio.hiuphub_android.support.apiHandlers

import android.content.Context
import android.util.Log

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyLog
import com.android.volley.toolbox.StringRequest
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.connectivity.Connectivity
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.helper.AppController
import com.obvevio.hiuphub_android.support.security.HmacManager

import java.io.UnsupportedEncodingException

import org.json.JSONException
import org.json.JSONObject

class ApiPurchaseHandler {
    val tag = "ApiPurchaseHandler"

    /**
     * The body values are fixed here, so every call asks for the same "3 months" membership with
     * new_card set to 0.
     */
    fun getPurchaseMembership(context: Context, apiListener: ApiListener<Any>) {

        if (Connectivity.isConnected(context)) {

            val dbUser = DBUserHandler().user
            if (dbUser != null) {
                run {
                    // One body object feeds both the signature string and getBody, so the signed
                    // text and the sent bytes come from the same JSON.
                    val body = JSONObject().apply {
                        put("new_card", 0)
                        put("membership_duration", "3 months")
                    }

                    // The signed string is the path, a "?" and the body's JSON text, while the URL
                    // below carries only the signature as its query.
                    val signatureParams = "/api/mobile/v2/member/purchase/membership?" + body.toString()
                    val signature = HmacManager.getHmac(signatureParams, "")
                    Log.e(tag, "signatureParams: $signatureParams")

                    // The URL path must match the path part of signatureParams for the HMAC to
                    // line up.
                    val url = "${ApiConstants.Api.URL_BASE}/api/mobile/v2/member/purchase/membership?signature=${signature}"
                    Log.e(tag, "purchaseMemberShip url: $url")

                    val purchaseMembership = object : StringRequest(Request.Method.POST, url, Response.Listener<String> { response ->
                        Log.e(tag, "purchaseMemberShip success response: $response")

                    }, Response.ErrorListener { error ->
                        Log.e(tag, "error: ${error.message}")
                        // The error callback passes the localized R.string.failed text rather than
                        // Volley's message.
                        apiListener.failure(context.resources.getString(R.string.failed))

                    }) {

                        // The JSON content type is declared both here and in the header map.
                        override fun getBodyContentType(): String {
                            return String.format("application/json")
                        }

                        override fun getHeaders(): MutableMap<String, String> {
                            val headers = HashMap<String, String>()
                            headers["Accept"] = "application/json"
                            headers["Content-Type"] = "application/json"
                            // The token comes from the user read when the call started.
                            headers["Authorization"] = dbUser.token
                            return headers
                        }

                        override fun getBody(): ByteArray? {
                            try {
                                // Volley calls this when sending, and it encodes the same
                                // body.toString() that was signed.
                                return body.toString().toByteArray(charset("utf-8"))

                            } catch (uee: UnsupportedEncodingException) {
                                // UTF-8 is a charset every Java platform must support, so this
                                // branch is not expected to run.
                                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", "utf-8")
                                return null
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                return null
                            }
                        }

                    }

                    // The request is queued only when AppController has an instance.
                    AppController.getInstance()?.addToRequestQueue(purchaseMembership)
                }
            } else {
                Log.e(tag, context.resources.getString(R.string.userNotFound))
            }

        } else {
            // With no connection nothing is sent and the offline message goes to the listener.
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
        }

    }
}
