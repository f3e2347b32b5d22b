/*
 * Callback that ConnReceiver calls with true when connected and false when connectivity is lost.
 */
package net.valdevex.vpn

interface NetworkListener {
    fun networkChanged(isConnected: Boolean)
}
