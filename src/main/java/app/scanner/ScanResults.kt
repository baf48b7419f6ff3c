/*
 * Keeps found hosts in a thread-safe list that scan work can fill, and copies that list into the
 * list adapter whenever ResultsUpdate is invoked.
 */
package app.scanner

import android.content.Context
import android.widget.ArrayAdapter
import java.util.concurrent.CopyOnWriteArrayList

data class HostInfo(val ip: String, val hostname: String) {
    override fun toString() = "$ip $hostname"
}

class ScanResults(context: Context) : ArrayAdapter<HostInfo>(context, android.R.layout.simple_list_item_1) {
    val hosts = CopyOnWriteArrayList<HostInfo>()
}

class ResultsUpdate(private val scanResults: ScanResults) : () -> Unit {
    override fun invoke() {
        scanResults.clear()
        // toList takes a snapshot, so hosts added during the copy do not disturb addAll.
        scanResults.addAll(scanResults.hosts.toList())
    }
}
