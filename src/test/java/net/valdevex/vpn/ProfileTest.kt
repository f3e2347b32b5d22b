/*
 * Checks that a profile built from a host and credentials comes back with port 1194, that the test
 * profile parses to its server and placeholder credentials, and that bad config text throws
 * ConfigParseError to the caller.
 */
package net.valdevex.vpn

import de.blinkt.openvpn.core.ConfigParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ProfileTest {
    @Test
    fun profilesComeFromConfigTextAndParseErrorsReachTheCaller() {
        val made = createProfile("vpn.example", "u", "p")!!
        assertEquals(listOf("vpn.example", "1194", "u", "p"), listOf(made.mServerName, made.mServerPort, made.mUsername, made.mPassword))
        val test = profileFromString(testProfile)!!
        assertEquals(listOf("server1.example", "USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER"), listOf(test.mServerName, test.mUsername, test.mPassword))
        // An inline ca block that is never closed must make parsing throw.
        assertThrows(ConfigParser.ConfigParseError::class.java) { profileFromString("remote a 1194\n<ca>\nunclosed\n") }
        assertThrows(ConfigParser.ConfigParseError::class.java) { profileFromString("client\ndev tun\n") }
    }
}
