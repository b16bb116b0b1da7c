/*
 * Shared context slots: the plugin sets its app context, VPNService itself; reading an unset one
 * throws.
 */
package app.vpn

import android.content.Context

class ContextProvider {
    var current: Context? = null

    fun context() = requireContext()

    fun requireContext() = current ?: throw IllegalStateException("No context is set")
}

object PluginContextHolder {
    val provider = ContextProvider()
}

object ServiceContextHolder {
    val provider = ContextProvider()
}
