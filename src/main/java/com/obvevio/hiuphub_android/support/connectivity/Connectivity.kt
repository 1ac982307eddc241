package com.obvevio.hiuphub_android.support.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager

/**
 * Checks against the currently active network. With no active network, every check returns false.
 */
object Connectivity {

    // method to get net work info
    // var context -- Context of the activity
    fun getNetworkInfo(context: Context): NetworkInfo? {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns null when there is no default network.
        return connectivityManager.activeNetworkInfo
    }

    // method to check isConnected or not
    // var context -- Context of the activity
    fun isConnected(context: Context): Boolean {
        val networkInfo = getNetworkInfo(context)
        return networkInfo != null && networkInfo.isConnected
    }

    // method to check wifi is connected or not
    // var context -- Context of the activity
    fun isConnectedWifi(context: Context): Boolean {
        val info = getNetworkInfo(context)
        return (info != null && info.isConnected
                && info.type == ConnectivityManager.TYPE_WIFI)
    }

    // method to check mobile is connected or not
    // var context -- Context of the activity
    fun isConnectedMobile(context: Context): Boolean {
        val info = getNetworkInfo(context)
        return (info != null && info.isConnected
                && info.type == ConnectivityManager.TYPE_MOBILE)
    }

    // Check if there is fast connectivity
    // var context -- Context of the activity
    fun isConnectedFast(context: Context): Boolean {
        val info = getNetworkInfo(context)
        return info != null && info.isConnected && isConnectionFast(info.type, info.subtype)
    }

    // Check if the connection is fast
    // var type    -- Network type
    // var subType -- Network subtype
    fun isConnectionFast(type: Int, subType: Int): Boolean {
        if (type == ConnectivityManager.TYPE_WIFI) {

            return true
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            when (subType) {
                TelephonyManager.NETWORK_TYPE_1xRTT -> return false
                TelephonyManager.NETWORK_TYPE_CDMA -> return false
                TelephonyManager.NETWORK_TYPE_EDGE -> return false
                TelephonyManager.NETWORK_TYPE_EVDO_0 -> return true
                TelephonyManager.NETWORK_TYPE_EVDO_A -> return true
                TelephonyManager.NETWORK_TYPE_GPRS -> return false
                TelephonyManager.NETWORK_TYPE_HSDPA -> return true
                TelephonyManager.NETWORK_TYPE_HSPA -> return true
                TelephonyManager.NETWORK_TYPE_HSUPA -> return true

                TelephonyManager.NETWORK_TYPE_UMTS -> return true
                TelephonyManager.NETWORK_TYPE_EHRPD -> return true

                TelephonyManager.NETWORK_TYPE_EVDO_B -> return true

                TelephonyManager.NETWORK_TYPE_HSPAP -> return true
                TelephonyManager.NETWORK_TYPE_IDEN -> return false
                TelephonyManager.NETWORK_TYPE_LTE -> return true
                TelephonyManager.NETWORK_TYPE_UNKNOWN -> return false
            }
        } else {
            // Any other network type, such as Ethernet or Bluetooth, counts as slow.
            return false
        }
        // Reached only for a mobile subtype that is not listed. Such subtypes count as slow, the
        // same as UNKNOWN.
        return false
    }
}
