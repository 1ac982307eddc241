package com.obvevio.hiuphub_android.support.constants

object ApiConstants {

    object Api {
        // The API server. Here it is the stand-in in stubs/server on this machine;
        // the system property "hiup.server" points the app at another one.
        val URL_BASE: String = System.getProperty("hiup.server") ?: "http://localhost:8089"
        val hiupBaseUrl: String = URL_BASE
        val origin: String = URL_BASE
        const val HIUPHUB_CLIENT_ID = "hiuphub-android"
        const val HIUPHUB_SECRET_KEY = "hiuphub-android-secret"
    }
}
