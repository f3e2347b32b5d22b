// Stand-in for the OpenVPN for Android library's ConfigParser (the library can't be had here): reads an
// OpenVPN config, one directive a line and inline <tag>...</tag> blocks, into a VpnProfile.
package de.blinkt.openvpn.core

import de.blinkt.openvpn.VpnProfile
import java.io.Reader

class ConfigParser {
    class ConfigParseError(message: String) : Exception(message)

    private val options = HashMap<String, List<String>>()
    private val blocks = HashMap<String, String>()

    fun parseConfig(reader: Reader) {
        val lines = reader.readLines().iterator()
        while (lines.hasNext()) {
            val line = lines.next().trim()
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                continue
            val tag = Regex("<([\\w-]+)>").matchEntire(line)?.groupValues?.get(1)
            if (tag == null) {
                val words = line.split(Regex("\\s+"))
                // Only the last line of a repeated directive is kept, and quotes are not honoured.
                // The library's parser keeps every occurrence and reads a quoted argument as one
                // word.
                options[words[0]] = words.drop(1)
                continue
            }
            val body = StringBuilder()
            while (true) {
                if (!lines.hasNext()) throw ConfigParseError("No closing tag found for <$tag>")
                val inner = lines.next()
                if (inner.trim() == "</$tag>") break
                body.append(inner).append('\n')
            }
            blocks[tag] = body.toString()
        }
    }

    fun convertProfile(): VpnProfile {
        val remote = options["remote"]
        if (remote.isNullOrEmpty()) throw ConfigParseError("No remote defined")
        val profile = VpnProfile("converted Profile")
        profile.mServerName = remote[0]
        remote.getOrNull(1)?.let { profile.mServerPort = it }
        profile.mUseUdp = options["proto"]?.firstOrNull() != "tcp"
        blocks["auth-user-pass"]?.lines()?.let {
            profile.mUsername = it[0]
            profile.mPassword = it.getOrElse(1) { "" }
        }
        profile.mCaFilename = blocks["ca"] ?: ""
        return profile
    }
}
