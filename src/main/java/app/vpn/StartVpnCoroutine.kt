/*
 * Launches the VPN service. When the service mode is "vpn", prepareVpn runs first on the main
 * thread, and a true return ends the launch right there. Otherwise the saved config is loaded and
 * placed into a start intent aimed at VPNService. That intent is then handed to startVpnService on
 * the main thread.
 */
package app.vpn

import android.content.Intent
import android.util.Log
import app.config.SimpleConfigManager
import app.settings.Settings
import com.tecclub.flutter_singbox.bg.VPNService
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun StartVpnCoroutine(plugin: FlutterSingboxPlugin, result: MethodChannel.Result) {
    Log.e("FlutterSingboxPlugin", "Starting service in IO coroutine")
    
    // Any other service mode skips preparation and goes straight to loading the config.
    if (Settings.serviceMode == "vpn") {
        Log.e("FlutterSingboxPlugin", "Service mode is VPN, checking if prepare is needed")
        
        // prepareVpn receives the method-channel result. A true return exits before any config is
        // loaded or any service is started.
        if (withContext(Dispatchers.Main) { prepareVpn(plugin, result) }) {
            Log.e("FlutterSingboxPlugin", "VPN prepare returned true, exiting launch")
            return
        } else {
            Log.e("FlutterSingboxPlugin", "VPN prepare returned false, continuing")
        }
    }
    
    val loadedConfig = SimpleConfigManager.loadConfig()
    Log.e("FlutterSingboxPlugin", "Loaded config from SimpleConfigManager, length: ${loadedConfig.length}")
    
    val intent = Intent(plugin.context, VPNService::class.java)
    intent.action = "io.nekohasekai.sfa.ACTION_START"
    // The whole config text travels inside the intent under the "config_content" extra.
    intent.putExtra("config_content", loadedConfig)
    
    Log.e("FlutterSingboxPlugin", "Created intent with ACTION_START and config extra")
    
    withContext(Dispatchers.Main) {
        startVpnService(plugin, intent)
    }
}
