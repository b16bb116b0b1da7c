/*
 * Drives the plugin under Robolectric: it hands the plugin a messenger, subscribes printing sinks
 * to both event channels and sends method calls with a Result that records the reply. After each
 * step it runs the main looper in slices and plays Android's side: it accepts the consent screen,
 * builds and starts VPNService from start intents and destroys it on stopService or stopSelf. The
 * service property mirrors into the shadow ActivityManager's running list, so isVpnServiceRunning
 * sees it.
 */
package app.vpn

import android.app.ActivityManager
import android.app.ActivityManager.RunningServiceInfo
import android.content.ComponentName
import android.content.Context
import android.os.Looper.getMainLooper
import com.tecclub.flutter_singbox.bg.VPNService
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.time.Duration

/** Example host: plays the Flutter engine for the -Dcalls and Android's part for VPNService. */
@RunWith(RobolectricTestRunner::class)
class FlutterHost {
    val app = RuntimeEnvironment.getApplication()!!
    val plugin = FlutterSingboxPlugin()
    val messenger = BinaryMessenger()
    val log = mutableListOf<String>()
    /**
     * While set, the running list holds one started VPNService entry; null empties it.
     */
    var service: ServiceController<VPNService>? = null
        set(value) {
            field = value
            shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOfNotNull(value?.let {
                RunningServiceInfo().apply { service = ComponentName(app, VPNService::class.java); started = true }
            }))
        }

    fun print(line: String) {
        println(line)
        log += line
    }

    fun attach(context: Context = app) {
        plugin.onAttachedToEngine(FlutterPluginBinding(context, messenger))
        listOf("flutter_singbox/status", "flutter_singbox/traffic").forEach { channel ->
            (messenger.handlers[channel] as EventChannel.StreamHandler).onListen(null, object : EventChannel.EventSink {
                override fun success(event: Any?) = print("$channel: $event")
            })
        }
    }

    fun call(method: String, arguments: Any? = null): Any? {
        // Unit marks no reply yet, since null is a valid reply.
        var reply: Any? = Unit
        (messenger.handlers["flutter_singbox"] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result
                print("$method -> $result")
            }

            override fun notImplemented() = success("not implemented")
        })
        // Each advance(0) sleeps 10 ms and idles the looper once, so 300 passes wait about 3 s for
        // a reply sent from an IO coroutine.
        for (i in 1..300) {
            advance(0)
            if (reply != Unit) break
        }
        return reply
    }

    fun advance(ms: Long) {
        // Time moves in 100 ms slices, e.g. 2100 gives 21 slices and 250 gives 100, 100 and 50; 0
        // still runs one empty slice.
        var left = ms
        do {
            // The real sleep lets Dispatchers.IO threads progress between looper idles.
            Thread.sleep(10)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 100)))
            serveAndroid()
            left -= 100
        } while (left > 0)
    }

    private fun serveAndroid() {
        val android = shadowOf(app)
        // Any started activity is taken as the consent screen, and clearing the prepare result
        // makes the next VpnService.prepare return null.
        android.nextStartedActivity?.let {
            print("consent screen shown, the user agrees")
            ShadowVpnService.setPrepareResult(null)
        }
        // Robolectric lists bound intents among the started ones; only the ACTION_START ones start it.
        android.nextStartedService?.takeIf { it.action != null }?.let { intent ->
            service = (service ?: Robolectric.buildService(VPNService::class.java, intent).create()).withIntent(intent).startCommand(0, 1)
        }
        // A stopService call or a stopSelf both destroy the service and clear the running list.
        if (android.nextStoppedService != null || service?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
            service?.destroy()
            service = null
        }
    }

    @Test
    fun run() {
        attach()
        // Lets the attach-time status check settle first.
        advance(1000)
        // Tokens read "method" or "method=@path", e.g. "saveConfig=@cfg.json" sends that file's
        // text as config; without "=@" substringAfter gives "" and the call has no arguments.
        for (token in System.getProperty("calls", "").split(" ").filter(String::isNotEmpty)) {
            val file = token.substringAfter("=@", "")
            call(token.substringBefore("="), if (file == "") null else mapOf("config" to File(file).readText()))
            advance(3000)
        }
    }
}
