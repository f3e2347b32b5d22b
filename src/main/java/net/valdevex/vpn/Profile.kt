/*
 * Builds ics-openvpn VpnProfile objects from OpenVPN config text. createProfile fills the three %s
 * slots of profileTemplate with the server, user and password, then passes the result to
 * profileFromString, which streams the text through a ConfigParser and converts it. The template
 * fixes UDP on port 1194, a tun device, LZO compression and an inline CA certificate, so callers
 * only choose the host and the credentials. testProfile is a ready-filled config of the same shape
 * that can go straight to profileFromString.
 */
package net.valdevex.vpn

import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import java.io.ByteArrayInputStream
import java.io.InputStreamReader

// OpenVPN client config; the format arguments are server address, user name and password
const val profileTemplate = """
client
dev tun
proto udp
remote %s 1194
resolv-retry infinite
nobind
persist-key
persist-tun
comp-lzo
verb 3
<auth-user-pass>
%s
%s
</auth-user-pass>
<ca>
-----BEGIN CERTIFICATE-----
MIIFqzCCA5OgAwIBAgIJALdwbp+Q486GMA0GCSqGSIb3DQEBCwUAMGsxCzAJBgNV
BAYTAkFVMQ4wDAYDVQQIDAVTdGF0ZTENMAsGA1UEBwwEQ2l0eTEUMBIGA1UECgwL
VlBOIENvbXBhbnkxFzAVBgNVBAsMDkluZnJhc3RydWN0dXJlMQ4wDAYDVQQDDAVh
ZG1pbjAgFw0xNjA0MDEwODA0MTdaGA8zMzg1MDYyMzA4MDQxN1owazELMAkGA1UE
BhMCQVUxDjAMBgNVBAgMBVN0YXRlMQ0wCwYDVQQHDARDaXR5MRQwEgYDVQQKDAtW
UE4gQ29tcGFueTEXMBUGA1UECwwOSW5mcmFzdHJ1Y3R1cmUxDjAMBgNVBAMMBWFk
bWluMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAr3hsXhhb29T1hrlp
YaH6Hlu/VIsK4hOHINuf0jEaG9Sc0R9DY0RQYeOaADaqTFserSKzjApI1As4XpWE
E36qlKxAcEhwMCDVhNuD1bJFaP5STfSnOIq6A3ua/ZX3IG7KtYTCjp6ertSemDV7
CKmRpldlD7ukJb2rIeZIY7L6I8LEkKAbCcEgJ0BrXW3Gtc0Qixy2e7rtI7xLWto2
GvmdfeTr3Qfrmk5BcXTvHj56cX2HbBQiD+iaFkeIQ/077GqJOHOq3dNM1nOUdnY1
nvYlu2kYSdkrY6nNZyl7kTXZqNH5ANhK2dPuFuZ1CAt3kBFbGnYgfHNejNlOWdHw
T8tMFE2vH+srtPG+9gLI9vgptT6vIzzTd6EBOIhxre/FoTWAzAbQkz4GOh4f+H2i
vh9G/8amu+frXxMnj6QL/me96cUBYADtRiTaYPZUMEyTOBotzS0yW2k7JFABgwwN
wNTnYfDzKYPHsHL3/jmScLv2GzyyKw+PdxVBVwuVIbfLaFdt6FWr2L1D4yhp+OB4
PwvsTbW/xkQbNO4dJ0T24QZwvtsymUoIBvfuIr3VYEWHfjsWpzcKugw8IbGQhFMK
lj1T8WLaOOPDGn2eBM6Cy+lZGrLObKd4zOVQogKBMw9T1QNFZuryDAZusuN63gEc
LvT7oCTG9lcchwEvb+FGvdkHuecCAwEAAaNQME4wHQYDVR0OBBYEFJ2Lp34QmXe3
QOk72QitCFTrXoOTMB8GA1UdIwQYMBaAFJ2Lp34QmXe3QOk72QitCFTrXoOTMAwG
A1UdEwQFMAMBAf8wDQYJKoZIhvcNAQELBQADggIBAHfrWffOXo642oefuQ4C16hv
JHCDPhOD6Iix54mi050HuaQ+YU3lCfEQDdu0S3//cS4qsSMikNMB6w5Hd8AP2eUZ
S2TCeITXRaxWlHfK6nx+uoSphrN2uU03SlT2X+dBWKyfT0uKaqH+FhsaxzjZs7fw
4MXZMVEAJ8gD7jFQ4hblit1L6p2EFgF0UK3CpSR48kWVxxsryH4V+sya66FpcEPr
IkNElX1eYIYMSmT3cktDFw+udasDCN85G0zh3lBVEUTtWI3xMNEYuivQFmC5ejnO
nyiTafPX2VrbgdA8N9xrogPO6OfObhr9TQBcBBr9H2GtYF+k+41XUCbhsQZNQGtf
sh7US6MOrLQJx+qaqm3lKmGmkxdeuNMu8mOA/3m9hjUXeCJSI6fWWPszdsYSqqye
tkHEO3TLDRLqjL1elj+S1B82JsF8+84lGKVo0pndhGoPsCY0PtLn/W11rFEl8x+Q
2t+cLI3sD+xKQQ08jILRqUpKMY1mj6UkqwKH+tP6GIPwQTbcGzluzXyCUpGtak4f
t7sR0lCXRhcDOipy5riPpdWxmMxIcYJcC85YUkWAKMAPmIZpgTdNhtaSmLcjlc74
0ffSrE6htoyaoAlcpoPcbKBPu3n8n5ytDk8GqNaO7hmFtZGeqD15Zj7YEFedVsPI
P45lg2lQXUHTZabQ3D1k
-----END CERTIFICATE-----
</ca>
"""

/**
 * A complete config rather than a format string: the remote host is fixed and the two
 * auth-user-pass lines are literal text, so it needs no format call; it differs from the template
 * in its server and its CA certificate.
 */
const val testProfile ="""
client
dev tun
proto udp
remote server1.example 1194
resolv-retry infinite
nobind
persist-key
persist-tun
comp-lzo
verb 3
<auth-user-pass>
USERNAME_PLACEHOLDER
PASSWORD_PLACEHOLDER
</auth-user-pass>
<ca>
-----BEGIN CERTIFICATE-----
MIID7TCCAtWgAwIBAgIJAPk3wvXgsdisMA0GCSqGSIb3DQEBCwUAMIGLMQswCQYD
VQQGEwJzYzENMAsGA1UECAwEbWFoZTENMAsGA1UEBwwEbWFoZTEeMBwGA1UECgwV
c2VjdXJlIGNvbW11bmljYXRpb25zMQwwCgYDVQQLDANsdGQxDTALBgNVBAMMBG5h
bWUxITAfBgkqhkiG9w0BCQEWEnZwbkB2cG4tc2VydmVyLnBybzAgFw0xNjExMjQx
MDU2MTBaGA8zMzg2MDIxNTEwNTYxMFowgYsxCzAJBgNVBAYTAnNjMQ0wCwYDVQQI
DARtYWhlMQ0wCwYDVQQHDARtYWhlMR4wHAYDVQQKDBVzZWN1cmUgY29tbXVuaWNh
dGlvbnMxDDAKBgNVBAsMA2x0ZDENMAsGA1UEAwwEbmFtZTEhMB8GCSqGSIb3DQEJ
ARYSdnBuQHZwbi1zZXJ2ZXIucHJvMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIB
CgKCAQEA0baK/afGirhl1i/5DQbOo1rbFo8HYnk00O8AklOo7bXOGl7dcVHR/y1b
F7myxnHB4jEo8JNQMf68qvBauLmsghj4KU34wXEuYQzVQ53p17Ai88g/B9a72pDp
kIeB14+clmLX/vdNi/eMJ5Zkw/4ZtAyQRS12/SL+1/bj2Cajz6IBchWrA3rCokLc
vRHAsdKYd6L/ZhtrZ9IZbzedfjDXMq6N4rXppn5VyYCLeoQ4VF12RhDECpYZ6V+2
v9HOvxdMlgJwAXuxcnh8R3ZeTVbc76ANRadPYBbMqrh3G0Kchu9NeaO9hzKEi5hZ
aOAEZFOWXKQiPt0xDqLaWHPnABDnmQIDAQABo1AwTjAdBgNVHQ4EFgQUCSAmg4J7
hyvnqVIqRZHrHvxxzv8wHwYDVR0jBBgwFoAUCSAmg4J7hyvnqVIqRZHrHvxxzv8w
DAYDVR0TBAUwAwEB/zANBgkqhkiG9w0BAQsFAAOCAQEAdxamyXs1TmtHc2uPFPtR
PqflnTkE+pTgWRaa8UJJNTJeUKQqNlMhoLi3dR+gX+fbYXnw/Ca3MjxNWNwCMgWo
z8MGd5imkvZJScCENnWUulArv9Siop5fRYYcPtST4exhfFky1vTX5kqmJKi7Z1nE
HHe6AfpXC9zThPM6DsE019bOVnjODeAhYKNRBibmCRKyeVsV9IJ0IRf/szOEMos3
0zGrCetqtB2v6XWT7ORUxWh3IyQGCdLwgEdi6TsojxIijukSi3/CxT7hGwMK9/RV
PLHW8ileDHDrf20szZXI2nqMwLcSvEKiJvf5qQCVdWKpItM3mckKWTu7Ifo6YtIb
AQ==
-----END CERTIFICATE-----
</ca>
"""

/**
 * Parses config text and returns the profile ConfigParser builds from it; nothing here catches
 * parse or I/O errors, so they reach the caller.
 */
fun profileFromString(profile: String): VpnProfile? {
    val cp = ConfigParser()
    // The string is wrapped as an in-memory reader because parseConfig reads from a Reader rather
    // than taking a String.
    cp.parseConfig(InputStreamReader(ByteArrayInputStream(profile.toByteArray())))
    // Must come after parseConfig, since convertProfile builds the VpnProfile from the options
    // that call collected.
    return cp.convertProfile()
}

/**
 * Substitutes the arguments verbatim and in order. For example, createProfile("vpn.example",
 * "alice", "pw") gives the line "remote vpn.example 1194", followed by the lines alice and pw
 * inside auth-user-pass.
 */
fun createProfile(server: String, user: String, pass: String): VpnProfile? {
    // The inline certificate is base64, which has no percent signs, so the three %s are the only
    // format specifiers String.format sees.
    return profileFromString(profileTemplate.format(server, user, pass))
}
