package app.network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * True when the active network reaches the internet.
 */
fun ConnectivityManager.isNetworkConnected(): Boolean =
    activeNetwork?.let { getNetworkCapabilities(it) }
        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
