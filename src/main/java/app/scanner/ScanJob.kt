/*
 * Checks that Wi-Fi is on, a network is active and the phone has a nonzero IP, and otherwise only
 * shows a toast. When connected, it derives the subnet's address range from the phone's IPv4
 * prefix and launches one probe coroutine per address in the activity's scope. Reachable hosts are
 * added to the shared scan results. All UI work is posted to the main thread, and the animator
 * stops only after every probe has finished.
 */
package app.scanner

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.victorb.androidnetworkscanner.MainActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

class ScanJob(private val activity: MainActivity, private val context: Context) {

    /**
     * Coroutines run off the main thread, so every animator, toast and results update goes through
     * the main looper.
     */
    private fun postToUi(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { block() }
    }

    suspend fun run() {
        if ((context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled && (context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetwork != null && NetworkUtils.getPhoneIp(context) != 0) {
            postToUi {
                activity.scanAnimator?.start()
            }
            val jobList = mutableListOf<Job>()
            val phoneIp = reverseByteOrder(NetworkUtils.getPhoneIp(context))
            val inetAddress = InetAddress.getByAddress(intIpToByteArray(NetworkUtils.getPhoneIp(context)))
            val networkInterface = NetworkInterface.getByInetAddress(inetAddress)
            val networkPrefixLength = networkInterface.interfaceAddresses.firstOrNull { it.address is Inet4Address }?.networkPrefixLength?.toInt() ?: -1
            // Keep only the network part of the phone's address, then span the whole host range
            var firstIp = phoneIp and (((1 shl networkPrefixLength) - 1) shl (32 - networkPrefixLength))
            var lastIp: Int = firstIp + (1 shl (32 - networkPrefixLength)) - 1
            for (ip in firstIp..lastIp)  {
                val job = activity.scanScope.launch {
                    val hostIp = reverseByteOrder(ip)
                    // Each probe blocks for up to 2000 ms, and all of them run at once.
                    if (InetAddress.getByAddress(intIpToByteArray(hostIp)).isReachable(2000)) {
                        val inetHostAddr = InetAddress.getByAddress(intIpToByteArray(hostIp))
                        val hostname = inetHostAddr.hostName
                        // hostIp holds the first octet in its lowest byte, so octets are printed
                        // from low to high.
                        val ipString = String.format(
                            "%d.%d.%d.%d",
                            hostIp and 0xff,
                            hostIp shr 8 and 0xff,
                            hostIp shr 16 and 0xff,
                            hostIp shr 24 and 0xff
                        )
                        // Hosts are appended in the order they answer, not in address order.
                        activity.scanResults.hosts.add(HostInfo(ipString,hostname))
                        postToUi(ResultsUpdate(activity.scanResults))
                    }
                }
                jobList.add(job)
            }
            // Suspends until every probe ends, so the animator is cancelled only after the last
            // possible result.
            jobList.joinAll()
            postToUi {
                activity.scanAnimator?.cancel()
            }
        } else {
            postToUi {
                Toast.makeText(context, "Please enable Wifi and connect to an access point",
                    Toast.LENGTH_LONG).show()
            }
        }
    }
}
