/*
 * A generic single-method listener that receives a result of type T.
 */
package com.obvevio.hiuphub_android.interfaces

interface Callback<T> {

    fun callback(data : T)
}
