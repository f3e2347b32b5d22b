/*
 * Serializable holder for IP, flag, ISO code and country from getGeoData.
 */
package net.valdevex.vpn

import java.io.Serializable

data class GeoData(val ip: String, val flag: String, val iso: String, val country: String): Serializable
