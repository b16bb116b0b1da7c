/*
 * serviceMode "vpn" makes VPNService build a TUN; other values skip it.
 */
package app.settings

object Settings {
    var serviceMode = "vpn"
}
