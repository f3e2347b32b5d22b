/*
 * Value record of one server, compared by all four fields and Serializable.
 */
package net.valdevex.vpn

import java.io.Serializable

data class Server(val name: String, val address: String, val flag: String, val iso: String) : Serializable
