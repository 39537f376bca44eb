/*
 * Reports whether the device has an active network that travels over Wi-Fi or cellular. Below API
 * 23 it reads the older network-info object, and from API 23 on it reads the active network's
 * capabilities.
 */
@file:JvmName("NetworkUtils")

package com.lorbevio.harbukcom

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

fun isNetworkAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        connectivityManager.activeNetworkInfo?.let {
            return it.isConnected && (it.type == ConnectivityManager.TYPE_WIFI || it.type == ConnectivityManager.TYPE_MOBILE)
        }
    } else {
        connectivityManager.activeNetwork?.let {
            val capabilities = connectivityManager.getNetworkCapabilities(it)
            return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true || capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }
    // Reached only when there is no active network at all.
    return false
}
