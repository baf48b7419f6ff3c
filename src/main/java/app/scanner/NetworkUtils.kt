/*
 * Reads the phone's Wi-Fi IPv4 address as an Int, then reorders its bytes or splits it into four
 * bytes.
 */
package app.scanner

import android.content.Context
import android.net.wifi.WifiManager

object NetworkUtils {
    fun getPhoneIp(context: Context): Int =
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo.ipAddress
}

fun reverseByteOrder(ip: Int): Int = Integer.reverseBytes(ip)

/**
 * The lowest byte comes first, so 0x0100000A gives [10, 0, 0, 1].
 */
fun intIpToByteArray(ip: Int): ByteArray =
    byteArrayOf(ip.toByte(), (ip shr 8).toByte(), (ip shr 16).toByte(), (ip shr 24).toByte())
