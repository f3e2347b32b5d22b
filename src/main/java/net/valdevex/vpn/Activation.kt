/*
 * Serializable record of the login, password and end time from activation.
 */
package net.valdevex.vpn

import java.io.Serializable

data class Activation(val login: String, val pass: String, val endTime: String): Serializable
