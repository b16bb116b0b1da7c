/*
 * Keeps the config text in config.json under the plugin context's files dir, empty string when
 * absent.
 */
package app.config

import app.vpn.PluginContextHolder
import java.io.File

object SimpleConfigManager {
    private val file get() = File(PluginContextHolder.provider.context().filesDir, "config.json")

    fun loadConfig() = if (file.exists()) file.readText() else ""

    fun saveConfig(text: String) = file.writeText(text)
}
