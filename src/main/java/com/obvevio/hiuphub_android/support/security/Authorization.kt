/*
 * Builds an HTTP Basic Authorization header value: "user:password" Base64-encoded without line
 * breaks, so "a:b" yields "Basic YTpi".
 */
package com.obvevio.hiuphub_android.support.security

import android.util.Base64

class Authorization {
     companion object {

         fun getAuthorization(userName: String, password: String): String {
             val auth = "$userName:$password"
             return "Basic " + Base64.encodeToString(auth.toByteArray(), Base64.NO_WRAP)
         }
     }

}
