// Stand-in for the OpenVPN for Android library's VPNLaunchHelper (the library can't be had here): no
// openvpn process or tun device; the tunnel reports connecting at once and connected a moment later.
package de.blinkt.openvpn.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import de.blinkt.openvpn.VpnProfile

object VPNLaunchHelper {
    fun startOpenVpn(profile: VpnProfile?, context: Context) {
        val remote = profile?.mServerName ?: return
        VpnStatus.updateStateString("CONNECTING", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)
        Handler(Looper.getMainLooper()).postDelayed({
            VpnStatus.updateStateString("CONNECTED", remote, 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED)
        }, 1000)
    }
}
