/*
 * Checks whether the VPN service is running and brings the plugin's state in line with the result.
 * The running check runs on the IO dispatcher. If the service is running, the status becomes
 * Started and the watch and traffic controllers are started. If it is not running, the status
 * becomes Stopped and both controllers are stopped. The resulting status is then pushed through
 * updateStatus.
 */
package app.vpn

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import app.status.VpnStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CheckServiceStatusCoroutine(plugin: FlutterSingboxPlugin) {
    try {
        val activityManager = plugin.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only the check itself is moved to the IO dispatcher; the state updates below run on the
        // caller's context.
        val isRunning = withContext(Dispatchers.IO) { isVpnServiceRunning(activityManager) }
        
        Log.e("FlutterSingboxPlugin", "VPN service running check: $isRunning")
        
        if (isRunning) {
            plugin.statusLiveData.value = VpnStatus.Started
            // Controllers start only when inactive, so repeated checks don't restart them. The
            // traffic one starts only if a listener is set.
            if (!plugin.serviceWatchController().status.isActive()) {
                plugin.serviceWatchController().start()
            }
            if (plugin.trafficListener != null && !plugin.trafficController().status.isActive()) {
                plugin.trafficController().start()
            }
        } else {
            // Both controllers are stopped whether or not they are active.
            plugin.statusLiveData.value = VpnStatus.Stopped
            plugin.serviceWatchController().stop()
            plugin.trafficController().stop()
        }
        
        // This pushes the value set just above, either Started or Stopped.
        plugin.updateStatus(plugin.statusLiveData.value)
    } catch (e: Exception) {
        // A failed cast or check ends up here. The status and controllers keep their previous
        // state, and updateStatus is not called.
        Log.e("FlutterSingboxPlugin", "Error checking service status: ${e.message}")
    }
}
