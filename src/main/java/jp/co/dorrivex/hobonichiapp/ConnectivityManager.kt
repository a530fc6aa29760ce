package jp.co.dorrivex.hobonichiapp

import android.content.Context

/**
 * Started after a failed fetch: while its fragment is resumed, it tells the delegate when the
 * network comes back (once, then it stops) or goes.
 */
class ConnectivityManager(private val delegate: Delegate) : ConnectivityReceiver.Observer {

    interface Delegate {
        fun getConnectivityContext(): Context?
        fun onConnected()
        fun onDisconnected()
    }

    private val receiver = ConnectivityReceiver(this)
    private var started = false
    private var resumed = false

    /**
     * Registering is deferred until onResume when the fragment is not resumed. The started flag
     * remembers the request so that onResume can register then.
     */
    fun start() {
        started = true
        if (resumed) delegate.getConnectivityContext()?.let { receiver.startObserving(it) }
    }

    fun stop() {
        started = false
        delegate.getConnectivityContext()?.let { receiver.stopObserving(it) }
    }

    fun onResume() {
        resumed = true
        // This re-runs start only when a start is pending, so a stop before resuming keeps the
        // receiver unregistered.
        if (started) start()
    }

    fun onPause() {
        resumed = false
        // Pausing unregisters but keeps started, so the next onResume registers again.
        delegate.getConnectivityContext()?.let { receiver.stopObserving(it) }
    }

    fun isNetworkConnected(): Boolean =
        delegate.getConnectivityContext()?.let { ConnectivityReceiver.isConnected(it) } ?: false

    override fun onConnected() {
        // Stopping before telling the delegate makes the connect callback fire at most once per
        // start.
        stop()
        delegate.onConnected()
    }

    override fun onDisconnected() {
        delegate.onDisconnected()
    }
}
