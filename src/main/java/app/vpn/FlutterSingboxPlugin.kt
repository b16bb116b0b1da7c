/*
 * Bridges Flutter and the Android VPN service: calls on the flutter_singbox channel save the
 * config and start, stop or query the VPN, while two event channels push status names and
 * once-a-second traffic totals. The plugin object holds the start and stop flags, the Main-bound
 * scope and both tick controllers, which the top-level helpers and coroutines read and change.
 * onAttachedToEngine must run before any call, since it sets the context every handler uses and
 * the holder SimpleConfigManager reads. stopVPN replies at once and leaves teardown to a later
 * coroutine, and a start in between clears cleanupPending.
 */
package app.vpn

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.TrafficStats
import android.net.VpnService
import android.util.Log
import app.config.SimpleConfigManager
import app.status.VpnStatus
import com.tecclub.flutter_singbox.bg.VPNService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FlutterSingboxPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    lateinit var context: Context
    /**
     * SupervisorJob keeps one failing child from cancelling the rest, and Main keeps sinks and
     * flags on the main thread unless a launch picks another dispatcher.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val statusLiveData = MutableStateFlow(VpnStatus.Stopped)
    /**
     * VpnClient is built only on the first read of value.
     */
    val vpnClientProvider = lazy { VpnClient(this) }
    /**
     * While true, another startVPN replies false at once; prepareVpn clears it after its own
     * reply.
     */
    var starting = false
    /**
     * Set when startService throws; the final startVPN reply is its negation.
     */
    var startupError = false
    /**
     * Set by stopVPN and cleared by each startVPN.
     */
    var cleanupPending = false
    var stopRequest: Job? = null
    var trafficListener: EventChannel.EventSink? = null
    private var statusSink: EventChannel.EventSink? = null

    private val serviceWatch = TickController(scope) {
        // The running-services lookup runs on IO, and the status check runs only when VPNService
        // is missing from that list, so a running service costs one lookup per tick.
        if (!withContext(Dispatchers.IO) { isVpnServiceRunning(context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager) }) CheckServiceStatusCoroutine(this)
    }
    private val traffic = TickController(scope) {
        // These are device-wide byte totals since boot, not per-app counts.
        trafficListener?.success(mapOf("uplink" to TrafficStats.getTotalTxBytes(), "downlink" to TrafficStats.getTotalRxBytes()))
    }

    fun serviceWatchController() = serviceWatch

    fun trafficController() = traffic

    fun updateStatus(status: VpnStatus) {
        // With no subscriber the status is dropped, not queued.
        statusSink?.success(status.name)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The context is set before the holder and channels, since handlers and
        // SimpleConfigManager read it.
        context = binding.applicationContext
        PluginContextHolder.provider.current = context
        MethodChannel(binding.binaryMessenger, "flutter_singbox").setMethodCallHandler(this)
        EventChannel(binding.binaryMessenger, "flutter_singbox/status").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                statusSink = events
                // Each new subscriber gets an initial status event.
                scope.launch { SendInitialStatusCoroutine(this@FlutterSingboxPlugin) }
            }

            override fun onCancel(arguments: Any?) {
                statusSink = null
            }
        })
        EventChannel(binding.binaryMessenger, "flutter_singbox/traffic").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                trafficListener = events
                // A subscriber joining while Stopped gets no ticks until the ticker is started
                // elsewhere.
                if (statusLiveData.value == VpnStatus.Started) traffic.start()
            }

            override fun onCancel(arguments: Any?) {
                trafficListener = null
                traffic.stop()
            }
        })
        // This check lets a VPN that is already running be reported on attach.
        scope.launch { CheckServiceStatusCoroutine(this@FlutterSingboxPlugin) }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "saveConfig" -> {
                // Requires a string "config" argument; the !! throws when it is absent.
                SimpleConfigManager.saveConfig(call.argument<String>("config")!!)
                result.success(true)
            }
            "startVPN" -> {
                if (starting) return result.success(false)
                starting = true
                startupError = false
                cleanupPending = false
                // The work runs on IO, and the final reply hops back to Main.
                scope.launch(Dispatchers.IO) {
                    StartVpnCoroutine(this@FlutterSingboxPlugin, result)
                    // prepareVpn clears starting when it has already replied.
                    if (starting) withContext(Dispatchers.Main) { result.success(!startupError) }
                }
            }
            "stopVPN" -> {
                // The service is stopped before replying, and the teardown job is kept in
                // stopRequest.
                context.stopService(Intent(context, VPNService::class.java))
                cleanupPending = true
                stopRequest = scope.launch { StopServiceCoroutine(this@FlutterSingboxPlugin) }
                result.success(true)
            }
            "getVPNStatus" -> scope.launch { GetVpnStatusCoroutine(this@FlutterSingboxPlugin, result) }
            else -> result.notImplemented()
        }
    }
}

/** Opens the VPN consent screen when the permission is missing; true when it did and replied. */
fun prepareVpn(plugin: FlutterSingboxPlugin, result: MethodChannel.Result): Boolean {
    // VpnService.prepare returns null once the user has granted VPN permission, so this returns
    // false and the caller goes on.
    val consent = VpnService.prepare(plugin.context) ?: return false
    // NEW_TASK is required because the context is the application context, not an Activity.
    plugin.context.startActivity(consent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    plugin.starting = false
    result.success(false)
    return true
}

fun startVpnService(plugin: FlutterSingboxPlugin, intent: Intent) {
    try {
        plugin.context.startService(intent)
    } catch (e: Exception) {
        Log.e("FlutterSingboxPlugin", "Service start refused: ${e.message}")
        plugin.startupError = true
    }
    // The connect step is scheduled even after a refused start.
    plugin.scope.launch { ConnectAfterDelayCoroutine(plugin) }
}

/**
 * getRunningServices is deprecated; Int.MAX_VALUE puts no cap on how many entries it lists.
 */
@Suppress("DEPRECATION")
fun isVpnServiceRunning(activityManager: ActivityManager) =
    activityManager.getRunningServices(Int.MAX_VALUE).any { it.service.className == VPNService::class.java.name }
