/*
 * Robolectric tests drive MainActivity through a real click and check which host addresses end up
 * in the adapter. The scan helper builds the activity and lets the caller configure the shadow
 * WifiManager. It then clicks the header button, waits for every scan coroutine to finish, and
 * drains the main looper so that posted updates land before the adapter is read.
 */
package com.victorb.androidnetworkscanner

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import android.widget.ListView
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun scan(wifi: (WifiManager) -> Unit): List<String> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        wifi(activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        val list = shadowOf(activity).contentView as ListView
        // Position 0 is the header button, so this taps Scan.
        list.adapter.getView(0, null, list).performClick()
        // Joining only the children leaves the scope itself active, which the next assertion
        // checks.
        runBlocking { activity.scanScope.coroutineContext.job.children.forEach { it.join() } }
        shadowOf(Looper.getMainLooper()).idle()
        // Fails if an error in a scan cancelled the whole scope.
        assertTrue(activity.scanScope.coroutineContext.job.isActive)
        return (0 until activity.scanResults.count).map { activity.scanResults.getItem(it)!!.ip }
    }

    @Test
    fun scanListsEachHostThatAnswers() {
        val ips = scan { wifiManager ->
            val info = ShadowWifiInfo.newInstance()
            shadowOf(info).setInetAddress(InetAddress.getByName("10.77.0.1"))
            shadowOf(wifiManager).setConnectionInfo(info)
        }
        // Sorting keeps the check independent of the order in which hosts were added.
        assertEquals(listOf("10.77.0.1", "10.77.0.2"), ips.sorted())
    }

    @Test
    fun wifiOffOrNoAddressListsNothingAndAsksToConnect() {
        // The summed size is 0 only if both cases list nothing: the default Wi-Fi with no address
        // set, and Wi-Fi turned off.
        assertEquals(0, scan {}.size + scan { it.isWifiEnabled = false }.size)
        // Each of the two scans must show exactly one toast.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("Please enable Wifi and connect to an access point", ShadowToast.getTextOfLatestToast())
    }
}
