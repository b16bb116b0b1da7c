/*
 * Finishes a stop after a 2 s wait, but only if cleanupPending is still set by then. If something
 * clears that flag during the wait, the cleanup is skipped and the controllers, client and status
 * are left alone.
 */
package app.vpn

import android.util.Log
import app.status.VpnStatus
import kotlinx.coroutines.delay

suspend fun StopServiceCoroutine(plugin: FlutterSingboxPlugin) {
    Log.e("FlutterSingboxPlugin", "Waiting for service to stop...")
    delay(2000)
    
    if (plugin.cleanupPending) {
        Log.e("FlutterSingboxPlugin", "Disconnecting from service after cleanup")
        
        try {
            plugin.serviceWatchController().stop()
            plugin.trafficController().stop()
            
            // A failure while stopping or disconnecting is only logged. The status below is still
            // set to Stopped.
            plugin.vpnClientProvider.value.disconnect()
        } catch (e: Exception) {
            Log.e("FlutterSingboxPlugin", "Error disconnecting: ${e.message}")
        }
        
        plugin.statusLiveData.value = VpnStatus.Stopped
        plugin.updateStatus(VpnStatus.Stopped)
        // Resetting the flag and stopRequest marks this stop as done.
        plugin.cleanupPending = false
        plugin.stopRequest = null
        Log.e("FlutterSingboxPlugin", "VPN stopped successfully")
    } else {
        Log.e("FlutterSingboxPlugin", "Stop cleanup cancelled - VPN is starting again")
    }
}
