/*
 * Registers a device push token with the backend through two chained POST requests, both added to
 * the shared Volley queue from AppController. tokenUpdate acts only when Connectivity reports a
 * connection and DBUserHandler returns a stored user. It posts a signed request authorised with
 * that user's token. If the response's "success" field reads "true", it takes the returned
 * member_id and asks ApiAuthTokenHandler for an access token, then hands the member id, device
 * token and access token to storeToken. storeToken posts the same device fields plus member_id to
 * a second base URL, and its response is only logged.
 */
package com.obvevio.hiuphub_android.support.apiHandlers

import android.content.Context
import android.util.Log

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyLog
import com.android.volley.toolbox.StringRequest
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.connectivity.Connectivity
import com.obvevio.hiuphub_android.support.constants.ApiConstants.Api
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.helper.AppController
import com.obvevio.hiuphub_android.support.security.HmacManager
import com.google.gson.Gson

import org.json.JSONObject

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class ApiTokenUpdateHandler {

    /**
     * Log tag shared by both requests.
     */
    private val tag : String = "ApiTokenUpdateHandler"

    /**
     * Returns nothing; when offline or with no stored user it does nothing, and otherwise its
     * outcome shows only in logs and in the follow-up storeToken call.
     */
    fun tokenUpdate(context: Context, token : String){


        if(Connectivity.isConnected(context)){

            val user = DBUserHandler().getUser()

            if(user != null){


                // One JSONObject is both the signature input and, through getBody below, the
                // request body, so the signed text and the sent text come from the same object.
                val body = JSONObject()
                with(body) {
                    put("device_token",token)
                    put("is_android",1)
                    put("product",  "Hub")
                }

                Log.e(tag,"token : ${token}")

                // Signs the request path followed by "?" and the serialized body JSON, with an
                // empty second argument, so any change to the body fields also changes the signed
                // string.
                val signature =  HmacManager.getHmac("/api/mobile/v2/member/token?${body.toString()}","")

                // Only the signature goes in the query string; the fields themselves travel in the
                // POST body.
                val url = Api.URL_BASE+"/api/mobile/v2/member/token?signature=${signature}"


                val  postRequest  : StringRequest = object : StringRequest(
                    Request.Method.POST, url,
                    Response.Listener<String> { response ->
                        try {
                            Log.e(tag,"token updated response: $response")
                            val jsonObject = JSONObject(response)
                            // getString turns a JSON boolean true into "true", so both a boolean
                            // and a string pass the check; a missing key throws and is caught
                            // below, ending the chain.
                            if (jsonObject.getString("success").equals("true", ignoreCase = true)) {
                                val memberId = jsonObject.getString("member_id")

                                // The access token is requested only after member_id is known, and
                                // the device token from the outer call is captured by the closure
                                // for storeToken.
                                ApiAuthTokenHandler().getAuthToken(context,object : ApiListener<String>{
                                    override fun success(response: String) {
                                        try {
                                            val tokenObject = JSONObject(response)
                                            val authToken = tokenObject.getString("access_token")
                                            // A missing "access_token" field throws here and is
                                            // caught, so storeToken is not called.
                                            storeToken(memberId,token,authToken)
                                        } catch (e : Exception) {
                                            e.printStackTrace()
                                        }
                                    }

                                    // On failure nothing is retried and storeToken is skipped.
                                    override fun failure(response: String) {}

                                    override fun tokenExpired(response: String) {
                                        TODO("Not yet implemented")
                                    }

                                })
                            }
                        } catch (e: Exception) {
                            // Parse errors in the first response are printed and swallowed, so the
                            // caller is never told.
                            e.printStackTrace()
                        }
                    },
                    Response.ErrorListener { error ->
                        Log.e(tag,"Error:"+error.message)
                    }) {

                    //This is for Headers If You Needed
                    override fun getHeaders(): Map<String, String> {
                        val params = HashMap<String, String>()

                        params["Accept"] = "application/json"
                        params["Content-Type"] = "application/json"
                        // The stored user's token is sent as is, with no scheme prefix.
                        params["Authorization"] = user.token
                        return params
                    }

                    // Returns the UTF-8 bytes of the same body that was signed; a null return
                    // makes Volley send no body.
                    override fun getBody(): ByteArray? {
                        try {
                            val jsonBody = body.toString()
                            return jsonBody.toByteArray(Charset.forName("utf-8"))
                        } catch (uee: UnsupportedEncodingException) {
                            VolleyLog.wtf(
                                "Unsupported Encoding while trying to get the bytes of %s using %s",
                                "utf-8"
                            )
                            return null
                        } catch (e: org.json.JSONException) {
                            e.printStackTrace()
                        }
                        return null
                    }
                    // The content type is fixed to JSON, matching the Content-Type header.
                    override fun getBodyContentType(): String {
                        return String.format("application/json")
                    }

                }

                //Adding request to the queue
                AppController.getInstance()?.addToRequestQueue(postRequest)
            }

        }
    }

    @Throws(org.json.JSONException::class)
    fun storeToken(memberId: String,  token: String, authToken: String) {

        // The stored user is only checked for null here; the Authorization header uses the passed
        // access token instead.
        val user = DBUserHandler().getUser()

        if (user != null) {

            // Same device fields as the first request, with the member id from the first response
            // added.
            val body = JSONObject()
            with(body) {
                put("member_id", memberId)
                put("device_token", token)
                put("is_android", 1)
                put("product", "Hub")
            }

            // Uses a different base URL from tokenUpdate and adds no signature.
            val url = Api.hiupBaseUrl+"/api/store-device-token"

            Log.d(tag,"store token url: $url")

            Log.d(tag,"body: ${Gson().toJson(body)}")
            //creating volley string request


            val  postRequest  : StringRequest = object : StringRequest(
                Request.Method.POST, url,
                Response.Listener<String> { response ->
                    Log.e(tag,"store token response: $response")
                },
                Response.ErrorListener { error ->
                    Log.e(tag,"Error:"+error.message)
                }) {

                //This is for Headers If You Needed
                override fun getHeaders(): Map<String, String> {
                    val params = HashMap<String, String>()

                    params["Accept"] = "application/json"
                    params["Content-Type"] = "application/json"
                    // Uses the access token from ApiAuthTokenHandler, not the stored user's token.
                    params["Authorization"] = authToken
                    params["Origin"] = Api.origin
                    // The access token is left out of the log
                    Log.d("ApiTokenUpdateHandler", "header: " + Gson().toJson(params - "Authorization"))
                    // Subtracting a key from a Kotlin map builds a new map, so the returned params
                    // still carry Authorization.
                    return params
                }

                // Same encoding as in tokenUpdate: UTF-8 bytes of the body, or null for no body.
                override fun getBody(): ByteArray? {
                    try {
                        val jsonBody = body.toString()
                        return jsonBody.toByteArray(Charset.forName("utf-8"))
                    } catch (uee: UnsupportedEncodingException) {
                        VolleyLog.wtf(
                            "Unsupported Encoding while trying to get the bytes of %s using %s",
                            "utf-8"
                        )
                        return null
                    } catch (e: org.json.JSONException) {
                        e.printStackTrace()
                    }
                    return null
                }
                // Fixed JSON content type, matching the header set above.
                override fun getBodyContentType(): String {
                    return String.format("application/json")
                }

            }

            //Adding request to the queue
            AppController.getInstance()?.addToRequestQueue(postRequest)

          }
        }

}
