/*
 * Registers itself for the connectivity broadcast between startObserving and stopObserving. On
 * each broadcast after the sticky one it reads the current connection through isConnected and
 * calls the observer's onConnected or onDisconnected. The observing flag keeps registration and
 * unregistration paired, so either call may be repeated without effect.
 */
package jp.co.dorrivex.hobonichiapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Tells its observer when the network comes back or goes, while observing.
 */
class ConnectivityReceiver(private val observer: Observer) : BroadcastReceiver() {

    interface Observer {
        fun onConnected()
        fun onDisconnected()
    }

    /**
     * True only between a registration and its matching unregistration. Unregistering a receiver
     * that is not registered throws, so the guards below check this flag first.
     */
    private var observing = false

    fun startObserving(context: Context) {
        if (observing) return
        @Suppress("DEPRECATION")
        context.registerReceiver(this, IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION))
        observing = true
    }

    fun stopObserving(context: Context) {
        if (!observing) return
        context.unregisterReceiver(this)
        observing = false
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The sticky broadcast delivered at registration tells the old state, not a change.
        if (isInitialStickyBroadcast) return

        if (isConnected(context)) observer.onConnected() else observer.onDisconnected()
    }

    companion object {
        fun isConnected(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            @Suppress("DEPRECATION")
            return manager.activeNetworkInfo?.isConnected == true
        }
    }
}
