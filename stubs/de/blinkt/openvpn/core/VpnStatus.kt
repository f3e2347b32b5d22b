// Stand-in for the OpenVPN for Android library's VpnStatus (the library can't be had here): the
// tunnel's last state, told to every state listener.
package de.blinkt.openvpn.core

object VpnStatus {
    enum class ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_VPNPAUSED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_WAITING_FOR_USER_INPUT,
        LEVEL_NOTCONNECTED
    }

    fun interface StateListener {
        fun updateState(state: String, logmessage: String, localizedResId: Int, level: ConnectionStatus)
    }

    internal val listeners = ArrayList<StateListener>()
    private var state = "NOPROCESS"
    @Volatile internal var message = ""
    @Volatile internal var level = ConnectionStatus.LEVEL_NOTCONNECTED
    private var resId = 0

    fun addStateListener(listener: StateListener) {
        // A listener added twice is kept twice and told each change twice. The library adds a
        // listener only if it is not already registered.
        listeners.add(listener)
        listener.updateState(state, message, resId, level)
    }

    fun removeStateListener(listener: StateListener?) {
        listeners.remove(listener)
    }

    fun updateStateString(state: String, msg: String, resId: Int, level: ConnectionStatus) {
        this.state = state
        this.message = msg
        this.resId = resId
        this.level = level
        listeners.toList().forEach { it.updateState(state, msg, resId, level) }
    }

    fun isVPNActive() = level != ConnectionStatus.LEVEL_NOTCONNECTED

    fun logError(resId: Int) = System.err.println("VpnStatus error: string resource $resId")

    fun logException(context: String, e: Exception) = System.err.println("VpnStatus $context: $e")
}
