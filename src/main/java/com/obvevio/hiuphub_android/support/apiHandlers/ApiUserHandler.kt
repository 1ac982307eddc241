/*
 * Sends account requests for the signed-in member to the server through Volley, and keeps the
 * single locally stored user row in line with the replies. login derives an Authorization value
 * from email and password, signs the request path with HmacManager, and on success replaces every
 * stored user with one built from the reply. It then fetches an access token into that row.
 * changePassword, updateProfile and updateMobileNumber first read that stored user, so they depend
 * on an earlier login. Each method checks connectivity first and reports outcomes through the
 * ApiListener it was given.
 */
package com.obvevio.hiuphub_android.support.apiHandlers

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import android.util.Log

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyLog
import com.android.volley.toolbox.StringRequest
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.obvevio.hiuphub_android.support.connectivity.Connectivity
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.DBUser
import com.obvevio.hiuphub_android.support.helper.AppController
import com.obvevio.hiuphub_android.support.helper.ImageManager.ImageManager
import com.obvevio.hiuphub_android.support.security.Authorization
import com.obvevio.hiuphub_android.support.security.HmacManager
import com.obvevio.hiuphub_android.support.utils.ShowLog

import org.json.JSONException
import org.json.JSONObject

import java.io.UnsupportedEncodingException
import java.util.HashMap

/**
 * Holds no state other than the log tag; each call creates its own DB handler and request object.
 */
class ApiUserHandler {
    private val TAG = "ApiUserHandler"

    /**
     * Logs the member in and rebuilds the local user record; the listener's success fires only
     * after the access-token step has finished.
     */
    fun login(context: Context, email: String, password: String, apiListener: ApiListener<Any>) {

        // Without a connection no request is queued, and the listener gets the localized
        // no-internet message straight away.
        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
            return
        }

        // Computed once so the same value goes into the Authorization header and is saved as the
        // user's token.
        val auth = Authorization.getAuthorization(email, password)

        // Only the path, ending in a bare "?", is signed for login, because the credentials travel
        // in the header rather than the query.
        val hmacArgs = "/api/mobile/v2/member/login?"
        val signature = HmacManager.getHmac(hmacArgs, "")

        // The signature is the only query parameter; the server receives the path that was signed
        // plus this value.
        val URL_LOGIN = "${ApiConstants.Api.URL_BASE}/api/mobile/v2/member/login?signature=$signature"


        val strObjReq = object : StringRequest(Request.Method.GET, URL_LOGIN, Response.Listener<String> { response ->
            Log.d(TAG, " Login response: $response")

            try {
                val rootObj = JSONObject(response)
                if (rootObj.has("success")) {
                    val isSuccess = rootObj.getString("success")
                    // Compared as a string, so a JSON boolean true also matches, because getString
                    // turns it into "true".
                    if (isSuccess == "true") {
                        val dbUserHandler = DBUserHandler()
                        // Clearing first keeps at most this one member in the table, which is the
                        // row the other methods later load through dbUserHandler.user.
                        dbUserHandler.deleteAllUsers()

                        val dbUser = DBUser()
                        // Token and password are set before parse; the password is kept because
                        // updateProfile rebuilds the Authorization value from it.
                        dbUser.token = auth
                        dbUser.password = password
                        val resultObj = rootObj.getJSONObject("result")
                        dbUser.parse(resultObj)
                        dbUser.save()

                        // Runs only after the user row has been saved, so the access token is
                        // written onto an existing record.
                        val apiAuthTokenHandler = ApiAuthTokenHandler()
                        apiAuthTokenHandler.getAuthToken(context,object :ApiListener<String>{
                            override fun success(response: String) {
                               try {
                                   val resultObj = JSONObject(response)
                                   // This access token becomes the Authorization header for
                                   // updateProfile; a parse error here leaves it unchanged but
                                   // still reports success.
                                   dbUser.accessToken = resultObj.getString("access_token")
                                   dbUser.save()
                               }catch (ex:Exception){
                                   ex.printStackTrace()
                               }
                                apiListener.success(context.resources.getString(R.string.success))
                            }

                            override fun failure(response: String) {
                                // Failure and expiry of the token fetch are also passed on as
                                // success, so login counts as complete even without a fresh access
                                // token.
                                apiListener.success(context.resources.getString(R.string.success))
                            }

                            override fun tokenExpired(response: String) {
                                apiListener.success(context.resources.getString(R.string.success))
                            }

                        })

                    } else {
                        // If the reply has no "errors" key, getString throws and the catch below
                        // reports the generic failed string.
                        apiListener.failure(rootObj.getString("errors"))
                    }
                } else if (rootObj.has("errors")) {
                    apiListener.failure(rootObj.getString("errors"))
                }
            } catch (ex: Exception) {
                // Any parsing or database exception ends in the localized failed message, never in
                // a partial success.
                ShowLog.errorLog(TAG, ex.message+"")
                apiListener.failure(context.resources.getString(R.string.failed))
            }
        }, Response.ErrorListener { error ->
                Log.e(TAG, " ${error.message}")
                apiListener.failure(context.resources.getString(R.string.failed))
        }) {
            // Sends only the derived Authorization value; no content type is set because this GET
            // has no body.
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers.put("Authorization", auth)
                return headers
            }
        }

        // If getInstance returns null, the request is never queued and no callback fires.
        AppController.getInstance()?.addToRequestQueue(strObjReq)

    }

    /**
     * Sets a new password; the same value is sent as both password and confirmation.
     */
    fun changePassword(context: Context, password:String, apiListener: ApiListener<String>){
        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
            return
        }

        val dbUserHandler = DBUserHandler()
        // Needs a stored user from login; if none exists, the listener receives "failed" at the
        // end without any network call.
        val dbUser = dbUserHandler.user

        if (dbUser != null) {
            val args = JSONObject()
            args.put("passwordconfirm", password)
            args.put("password", password)

            // The signature covers the path followed by the JSON text of both fields, not just the
            // path as in login.
            val hmacArgs = "/api/mobile/v2/member/password?${args}"
            val signature = HmacManager.getHmac(hmacArgs, "")
            Log.e("changePassword","hmac args: <redacted>")

            val url = "${ApiConstants.Api.URL_BASE}/api/mobile/v2/member/password?signature=$signature"
            Log.e(TAG,"change password url: $url")

            val strObjReq = object : StringRequest(Method.POST, url, Response.Listener<String> { response ->
                Log.e(TAG,"changing password: $response")

                try {
                    val rootObj = JSONObject(response)
                    // Matched case-insensitively, so "True" or a boolean true both count as
                    // success.
                    if (rootObj.has("success") && rootObj.getString("success").equals("true", true)) {
                        apiListener.success("Success")
                    } else {
                        apiListener.failure(rootObj.getString("errors"))
                    }
                } catch (ex: JSONException) {
                    ShowLog.errorLog(TAG, ex.message+"")
                    apiListener.failure("failed")
                }

            }, Response.ErrorListener { error ->
                ShowLog.errorLog(TAG + " error ex: ", error.message+"")
                apiListener.failure("failed")
            }) {

                override fun getHeaders(): MutableMap<String, String> {
                    val headers: MutableMap<String, String> = HashMap()

                    headers.put("Accept", "application/json")
                    headers.put("Content-Type", "application/json")
                    // Authenticates with the token saved at login, which updateProfile refreshes
                    // after an email change.
                    headers.put("Authorization", dbUser.token)

                    Log.e(TAG,"header: ${headers.keys}")
                    return headers
                }

                // Overrides Volley's default form-encoded type so that the server parses the body
                // as JSON.
                override fun getBodyContentType(): String {
                    return "application/json"
                }

                // Rebuilds the same two keys that were signed above, so the body carries the
                // values the signature was computed over.
                override fun getBody(): ByteArray? {

                    try {
                        val args = JSONObject()
                        args.put("passwordconfirm", password)
                        args.put("password", password)

                        return args.toString().toByteArray(charset("utf-8"))
                    } catch (uee: UnsupportedEncodingException) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", "utf-8")
                        return null
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        return null
                    }

                }
            }

            AppController.getInstance()?.addToRequestQueue(strObjReq)
        }else{
            apiListener.failure("failed")
        }
    }

    /**
     * Updates names, email and optional photo against a different base URL, with no HMAC
     * signature, using the access token.
     */
    fun updateProfile(context: Context, firstName: String, lastName: String, username:String, email: String,
                      profileImageBitmap: Bitmap?, apiListener: ApiListener<String>) {

        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
            return
        }

        val dbUserHandler = DBUserHandler()
        val dbUser = dbUserHandler.user

        if (dbUser != null) {
            val url = "${ApiConstants.Api.hiupBaseUrl}/api/mobile/update_member_details"
            Log.e(TAG,"updateProfile url: $url")

            // Encode Bitmap to base64; with no photo an empty upload_file keeps the stored one
            val encodedBase64Profile = profileImageBitmap?.let { ImageManager().encodeToBase64(it) } ?: ""

            // Sent URL-safe and on one line, for example "ab" becomes "YWI="; padding stays
            // because NO_PADDING is not set.
            val encodedBase64Email = Base64.encodeToString(email.toByteArray(),Base64.NO_WRAP or Base64.URL_SAFE)

            val strObjReq = object : StringRequest(Method.POST, url, Response.Listener<String> { response ->

                Log.e(TAG,"update profile response: $response")

                try {
                    val rootObj = JSONObject(response)
                    // getBoolean accepts a JSON boolean or the strings "true"/"false"; a missing
                    // key is caught as JSONException.
                    if (rootObj.has("success") && rootObj.getBoolean("success")) {

                        val messageObj = rootObj.getJSONObject("message")
                        val message = messageObj.getString("message")

                        val userObj = rootObj.getJSONObject("user")

                        // Names and username come from the arguments, but email and image URL come
                        // from the server's user object; username is stored only locally and is
                        // never sent.
                        dbUser.firstName = firstName
                        dbUser.lastName = lastName
                        dbUser.userName = username
                        dbUser.email = userObj.getString("email")
                        dbUser.imageUrl=userObj.getString("profile_image_url")

                        // The token is rebuilt from the submitted email and the password saved at
                        // login, so later token-based calls use the new email.
                        val auth = Authorization.getAuthorization(email, dbUser.password)
                        dbUser.token = auth
                        dbUser.save()

                        apiListener.success(message)

                    } else {
                        // Falls back to a fixed message when the server gives no "message" field.
                        if(rootObj.has("message")){
                            apiListener.failure(rootObj.getString("message"))
                        }else {
                            apiListener.failure("Error on updating email")
                        }
                    }
                } catch (ex: JSONException) {
                    ShowLog.errorLog(TAG, ex.message+"")
                    apiListener.failure("failed")
                }

            }, Response.ErrorListener { error ->
                ShowLog.errorLog(TAG + " error ex: ", error.message + "")
                apiListener.failure("failed")
            }) {

                override fun getBodyContentType(): String {
                    return "application/json"
                }

                override fun getHeaders(): MutableMap<String, String> {
                    val headers: MutableMap<String, String> = HashMap()

                    headers.put("Accept", "application/json")
                    headers.put("Content-Type", "application/json")
                    headers.put("Origin", "www.portal.example")
                    // Uses the access token fetched during login rather than the credential-based
                    // token used by the other two methods.
                    headers.put("Authorization", dbUser.accessToken)

                    Log.e(TAG, "header: ${headers.keys}")
                    return headers
                }

                override fun getBody(): ByteArray? {
                    try {
                        val args = JSONObject()
                        // Identifies the member by the userId filled in when login parsed its
                        // result.
                        args.put("ahq_member_id", dbUser.userId)
                        args.put("first_name", firstName)
                        args.put("last_name", lastName)
                        args.put("email", encodedBase64Email)
                        // Holds the Base64 photo computed before the request was built, or an
                        // empty string when no bitmap was passed.
                        args.put("upload_file", encodedBase64Profile)

                        return args.toString().toByteArray(charset("utf-8"))
                    } catch (uee: UnsupportedEncodingException) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", "utf-8")
                        return null
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        return null
                    }

                }
            }

            // Raises the initial timeout to 20000 ms from Volley's default of 2500, which allows
            // time for a body that may carry a full encoded image; retry count and backoff stay at
            // their defaults.
            strObjReq.retryPolicy = DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

            AppController.getInstance()?.addToRequestQueue(strObjReq)
        }else{
            apiListener.failure("failed")
        }
    }

    /**
     * Saves a new mobile number on the server and, on success, in the local user row.
     */
    fun updateMobileNumber(context: Context, countryCode: String, mobileNumber: String,
                           apiListener:ApiListener<Any>) {
        if (!Connectivity.isConnected(context)) {
            apiListener.failure(context.resources.getString(R.string.noInternetConnectionMsg))
            return
        }

        val dbUserHandler = DBUserHandler()
        val dbUser = dbUserHandler.user
        if (dbUser != null) {

            // This one JSONObject is both signed and later sent by getBody, so the body always
            // matches the signed text.
            val args = JSONObject()
            args.put("mobile_country_code", countryCode)
            args.put("mobile_number", mobileNumber)

            val hmacArgs = "/api/mobile/v2/member/mobile?${args}"
            val signature = HmacManager.getHmac(hmacArgs, "")
            Log.e(TAG, "hmac args: $hmacArgs")

            val URL_UPDATE_MOBILE = "${ApiConstants.Api.URL_BASE}/api/mobile/v2/member/mobile?signature=$signature"
            Log.e(TAG,"update mobile url: $URL_UPDATE_MOBILE")

            val strObjReq = object : StringRequest(Method.POST, URL_UPDATE_MOBILE, Response.Listener<String> { response ->
                Log.d(TAG, "update mobile response: $response")

                try {
                    val rootObj = JSONObject(response)
                    // A reply without "success" throws here and is reported as failed by the catch
                    // below.
                    if (rootObj.getString("success").equals("true", true)) {
                        // Stored as code followed by number with nothing between them, for example
                        // "+1" and "5550100" become "+15550100".
                        dbUser.mobileNumber="$countryCode$mobileNumber"
                        dbUser.save()
                        apiListener.success("success")
                    } else {
                        apiListener.failure("failed")
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    apiListener.failure("failed")
                }
            }, Response.ErrorListener { error ->
                Log.e(TAG,"update mobile response: ${error.message}")
                apiListener.failure("failed")
            }) {

                override fun getHeaders(): MutableMap<String, String> {
                    val headers: MutableMap<String, String> = HashMap()

                    headers.put("Accept", "application/json")
                    headers.put("Content-Type", "application/json")
                    headers.put("Authorization", dbUser.token)

                    Log.e(TAG, "header: ${headers.keys}")
                    return headers
                }

                override fun getBodyContentType(): String {
                    return "application/json"
                }

                override fun getBody(): ByteArray? {

                    try {
                        // Serializes the args captured from the enclosing call, the same object
                        // whose text was signed.
                        val aux = args.toString()
                        Log.d(TAG, "body params: $aux")
                        return aux.toByteArray(charset("utf-8"))
                    } catch (uee: UnsupportedEncodingException) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", "utf-8")
                        return null
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        return null
                    }

                }
            }

            AppController.getInstance()?.addToRequestQueue(strObjReq)
        }else{
            Log.e(TAG,"user is null")
        }
    }

}
