/*
 * Works out the status to send when things first start up. It uses the same running check and the
 * same controller start-up as the other status routines, then pushes the status through
 * updateStatus. Because there is no try/catch, any exception propagates to the caller.
 */
package app.vpn

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import app.status.VpnStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SendInitialStatusCoroutine(plugin: FlutterSingboxPlugin) {
    val activityManager = plugin.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val isRunning = withContext(Dispatchers.IO) { isVpnServiceRunning(activityManager) }
    
    if (isRunning) {
        plugin.statusLiveData.value = VpnStatus.Started
        if (!plugin.serviceWatchController().status.isActive()) {
            plugin.serviceWatchController().start()
        }
        if (plugin.trafficListener != null && !plugin.trafficController().status.isActive()) {
            plugin.trafficController().start()
        }
    } else {
        // Unlike the periodic check, a Stopped result here does not stop any controller.
        plugin.statusLiveData.value = VpnStatus.Stopped
    }
    
    Log.e("FlutterSingboxPlugin", "Sending initial status: ${plugin.statusLiveData.value}")
    plugin.updateStatus(plugin.statusLiveData.value)
}
