/*
 * Turns connectivity broadcasts into true/false calls on registered NetworkListener objects, which
 * it holds only through weak references.
 */
package net.valdevex.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import java.lang.ref.WeakReference

class ConnReceiver: BroadcastReceiver() {
    /**
     * Cleared references stay in the list and are skipped when notifying.
     */
    private val listeners = mutableListOf<WeakReference<NetworkListener>>()

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || intent.extras == null)
            return
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val ni = manager.activeNetworkInfo
        // Reports true when the active network is connected, and false only when the broadcast
        // flags no connectivity; in other states it reports nothing.
        if (ni != null && ni.state == NetworkInfo.State.CONNECTED)
            notifyAll(true)
        else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
            notifyAll(false)
    }

    private fun notifyAll(isConnected: Boolean) {
        listeners.forEach {
            it.get()?.networkChanged(isConnected)
        }
    }

    fun register(listener: NetworkListener) {
        listeners.add(WeakReference(listener))
    }

    fun deregister(listener: NetworkListener) {
        // Removes only the first matching entry, so a listener registered twice stays registered
        // once.
        val idx = listeners.indexOfFirst { it.get() == listener }
        if (idx != -1)
            listeners.removeAt(idx)
    }
}
