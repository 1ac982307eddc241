/*
 * Callback contract reporting request outcomes as values of type T.
 */
package com.obvevio.hiuphub_android.support.apiHandlers.interfaces

interface ApiListener<T> {
    fun success(response : T)
    fun failure(response : T)
    fun tokenExpired(response : T)
}
