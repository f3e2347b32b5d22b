// Stand-in for the OpenVPN for Android library's ProfileManager (the library can't be had here):
// keeps the app's profiles in memory for the life of the process.
package de.blinkt.openvpn.core

import android.content.Context
import de.blinkt.openvpn.VpnProfile

class ProfileManager private constructor() {
    private val kept = ArrayList<VpnProfile>()

    /** A copy, so that a caller may remove profiles while it walks them. */
    val profiles: List<VpnProfile> get() = ArrayList(kept)

    fun addProfile(profile: VpnProfile?) {
        if (profile != null && profile !in kept) kept.add(profile)
    }

    fun saveProfile(context: Context, profile: VpnProfile?) = addProfile(profile)

    fun removeProfile(context: Context, profile: VpnProfile) {
        kept.remove(profile)
    }

    companion object {
        private var instance: ProfileManager? = null

        fun getInstance(context: Context): ProfileManager = instance ?: ProfileManager().also { instance = it }
    }
}
