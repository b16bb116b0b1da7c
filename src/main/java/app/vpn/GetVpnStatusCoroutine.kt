/*
 * Answers a method-channel status request using the same running check as the periodic status
 * check. The reply is sent as the status enum's name, and only then is the status pushed through
 * updateStatus. The Stopped branch only sets the status and leaves the controllers as they are.
 */
package app.vpn

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import app.status.VpnStatus
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun GetVpnStatusCoroutine(plugin: FlutterSingboxPlugin, result: MethodChannel.Result) {
    try {
        val activityManager = plugin.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val isServiceRunning = withContext(Dispatchers.IO) { isVpnServiceRunning(activityManager) }
        
        Log.e("FlutterSingboxPlugin", "VPN service running check in getVPNStatus: $isServiceRunning")
        
        if (isServiceRunning) {
            plugin.statusLiveData.value = VpnStatus.Started
            if (!plugin.serviceWatchController().status.isActive()) {
                plugin.serviceWatchController().start()
            }
            if (plugin.trafficListener != null && !plugin.trafficController().status.isActive()) {
                plugin.trafficController().start()
            }
        } else {
            plugin.statusLiveData.value = VpnStatus.Stopped
        }
        
        // The reply goes out before updateStatus is called. For example, a running service answers
        // the caller with "Started".
        result.success(plugin.statusLiveData.value.name)
        plugin.updateStatus(plugin.statusLiveData.value)
    } catch (e: Exception) {
        Log.e("FlutterSingboxPlugin", "Error checking VPN status", e)
        // The caller still gets a success reply here. It carries whatever statusLiveData holds at
        // that moment, which can be the value set before the failure.
        result.success(plugin.statusLiveData.value.name)
    }
}
