// Stand-in for the OpenVPN for Android library's VpnProfile (the library can't be had here):
// the settings that ConfigParser reads from a config, and the check that the app runs before a start.
package de.blinkt.openvpn

import android.content.Context

class VpnProfile(var mName: String) {
    var mServerName = ""
    var mServerPort = "1194"
    var mUseUdp = true
    var mUsername = ""
    var mPassword = ""
    var mCaFilename = ""

    fun checkProfile(context: Context): Int =
        if (mServerName.isEmpty() || mUsername.isEmpty() || mPassword.isEmpty()) R.string.profile_incomplete
        else R.string.no_error_found
}
