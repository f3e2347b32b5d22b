// Stand-in for the OpenVPN for Android library's DisconnectVPN activity (the library can't be had
// here): ends the stand-in tunnel and finishes.
package de.blinkt.openvpn.activities

import android.app.Activity
import android.os.Bundle
import de.blinkt.openvpn.core.VpnStatus

class DisconnectVPN : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)
        finish()
    }
}
