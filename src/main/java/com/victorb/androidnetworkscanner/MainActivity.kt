/*
 * Shows a Scan button above a list of found hosts. Tapping the button empties both the host store
 * and the adapter, then starts a scan in a background I/O coroutine.
 */
package com.victorb.androidnetworkscanner

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.ListView
import app.scanner.ScanJob
import app.scanner.ScanResults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    /**
     * SupervisorJob keeps one failed scan from cancelling the scope, so later taps can still
     * launch scans.
     */
    val scanScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    lateinit var scanResults: ScanResults
    var scanAnimator: Animator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scanResults = ScanResults(this)
        val scanButton = Button(this).apply { text = "Scan" }
        // Pulses the button between full and 30% opacity, and cancelling the animation restores
        // full opacity.
        scanAnimator = ObjectAnimator.ofFloat(scanButton, "alpha", 1f, 0.3f).apply {
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) { scanButton.alpha = 1f }
            })
        }
        scanButton.setOnClickListener {
            // Clearing hosts first means a pending update cannot copy old results back into the
            // adapter.
            scanResults.hosts.clear()
            scanResults.clear()
            // Runs on the IO dispatcher, so the scan does not block the main thread.
            scanScope.launch { ScanJob(this@MainActivity, this@MainActivity).run() }
        }
        // As a header, the button takes ListView position 0, ahead of every host row.
        setContentView(ListView(this).apply { addHeaderView(scanButton); adapter = scanResults })
    }
}
