/*
 * onCreate sets the static instance and initialises Sugar before any activity runs, so getInstance
 * and the database tables work from then on.
 */
package com.obvevio.hiuphub_android.support.helper

import android.app.Application

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.orm.SugarContext

/**
 * The application: starts Sugar ORM and holds the one Volley queue every API call goes through.
 */
class AppController : Application() {

    val TAG = "AppController"

    /**
     * Built on the first addToRequestQueue call, from the application context, so the queue holds
     * no activity.
     */
    private val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(applicationContext) }

    override fun onCreate() {
        super.onCreate()
        instance = this
        SugarContext.init(this)
    }

    fun <T> addToRequestQueue(request: Request<T>) {
        // Every request gets the same tag, so Volley's cancelAll(tag) can cancel all of them at
        // once.
        request.tag = TAG
        requestQueue.add(request)
    }

    companion object {
        private var instance: AppController? = null

        @JvmStatic
        fun getInstance(): AppController? = instance
    }
}
