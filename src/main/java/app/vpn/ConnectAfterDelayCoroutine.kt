/*
 * Waits 1.5 s and then connects the VPN client, unless startupError was set during that wait.
 */
package app.vpn

import android.util.Log
import kotlinx.coroutines.delay

suspend fun ConnectAfterDelayCoroutine(plugin: FlutterSingboxPlugin) {
    Log.e("FlutterSingboxPlugin", "Waiting for service to initialize...")
    delay(1500)
    
    if (plugin.startupError) {
        Log.e("FlutterSingboxPlugin", "Startup error detected, not connecting to service")
        // The starting flag is cleared on both paths, so a startup error does not leave the plugin
        // stuck in its starting phase.
        plugin.starting = false
        return
    }
    
    Log.e("FlutterSingboxPlugin", "Connecting to service after delay")
    plugin.vpnClientProvider.value.connect()
    
    delay(500)
    plugin.starting = false
    Log.e("FlutterSingboxPlugin", "Starting phase complete")
}
