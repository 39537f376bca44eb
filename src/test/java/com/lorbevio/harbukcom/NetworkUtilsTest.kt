/*
 * Checks which active-network states isNetworkAvailable accepts. Only Wi-Fi or cellular transports
 * count, while Ethernet, VPN, missing capabilities and no active network all read as unavailable.
 * Each case is set up through Robolectric's ConnectivityManager shadow on the shared application
 * context.
 */
package com.lorbevio.harbukcom

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NetworkUtilsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)

    /**
     * Each call replaces the active network's capabilities with a fresh set holding just this one
     * transport, so earlier calls leave no transport behind.
     */
    private fun availableWith(transport: Int): Boolean {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        return isNetworkAvailable(context)
    }

    @Test
    fun wifiOrCellularCounts() {
        assertTrue(availableWith(TRANSPORT_WIFI))
        assertTrue(availableWith(TRANSPORT_CELLULAR))
    }

    @Test
    fun otherTransportNullCapabilitiesOrNoNetworkDoNotCount() {
        assertFalse(availableWith(TRANSPORT_ETHERNET))
        assertFalse(availableWith(TRANSPORT_VPN))
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        assertFalse(isNetworkAvailable(context))
        // Runs after the null-capabilities step, so this case has neither capabilities nor active
        // network info.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertFalse(isNetworkAvailable(context))
    }
}
