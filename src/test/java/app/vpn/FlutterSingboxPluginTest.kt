/*
 * Robolectric tests that drive the plugin through FlutterHost and check replies, the last status
 * event, the service's start intent and the two tick controllers. start() grants VPN permission up
 * front, saves a config and calls startVPN, and running() then waits 2.1 s, by which point the
 * status reads Started.
 */
package app.vpn

import android.content.ContextWrapper
import android.content.Intent
import app.config.SimpleConfigManager
import com.tecclub.flutter_singbox.bg.VPNService
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class FlutterSingboxPluginTest {
    private val host = FlutterHost()
    private val plugin = host.plugin
    /**
     * Text after ": " on the latest status line, e.g. "flutter_singbox/status: Started" gives
     * "Started".
     */
    private val lastStatus get() = host.log.last { "status:" in it }.substringAfter(": ")
    /**
     * Activity of the service watch and traffic controllers, in that order.
     */
    private val active get() = listOf(plugin.serviceWatchController(), plugin.trafficController()).map { it.status.isActive() }

    private fun start(config: String = "{}"): Any? {
        ShadowVpnService.setPrepareResult(null)
        host.call("saveConfig", mapOf("config" to config))
        return host.call("startVPN")
    }

    private fun cancelTraffic() = (host.messenger.handlers["flutter_singbox/traffic"] as EventChannel.StreamHandler).onCancel(null)

    private fun running() {
        host.attach()
        start()
        host.advance(2100)
    }

    @Test
    fun saveConfigKeepsTheText() {
        host.attach()
        assertEquals(true, host.call("saveConfig", mapOf("config" to "{}")))
        assertEquals("{}", SimpleConfigManager.loadConfig())
    }

    @Test
    fun startVpnAsksForConsentThenStartsTheServiceWithTheSavedConfig() {
        host.attach()
        // The first call meets the consent screen and replies false while the host agrees; the
        // second starts and replies true; the third, while that start is still in progress, gets
        // false.
        assertEquals(false, host.call("startVPN"))
        assertEquals(true, host.call("startVPN"))
        assertEquals(false, host.call("startVPN"))
        host.advance(2100)
        // After the start with nothing saved, no service remains and status reads Stopped.
        assertNull(host.service)
        assertEquals("Stopped", lastStatus)
        assertEquals(true, start("{\"b\":2}"))
        // The saved text reaches the service as its config_content extra.
        assertEquals("{\"b\":2}", host.service!!.intent.getStringExtra("config_content"))
        host.advance(2100)
        assertEquals("Started", lastStatus)
        assertEquals(listOf(true, true), active)
    }

    @Test
    fun refusedStartRepliesFalseAndNeverConnects() {
        // A context whose startService throws; the reply is false, no bind follows and starting
        // ends up cleared.
        host.attach(object : ContextWrapper(host.app) {
            override fun startService(service: Intent) = throw IllegalStateException("refused")
        })
        assertEquals(false, start())
        host.advance(2100)
        assertTrue(shadowOf(host.app).boundServiceConnections.isEmpty())
        assertFalse(plugin.starting)
    }

    @Test
    fun stopVpnTearsDownLaterUnlessStartedAgain() {
        running()
        host.call("stopVPN")
        // A start right after stopVPN clears cleanupPending, so no unbind follows.
        host.call("startVPN")
        host.advance(2100)
        assertTrue(shadowOf(host.app).unboundServiceConnections.isEmpty())
        assertEquals(true, host.call("stopVPN"))
        // stopVPN stops the service before replying, so the host has already destroyed it.
        assertNull(host.service)
        host.advance(2100)
        // Once teardown has run, both controllers are idle, one unbind happened and stopRequest is
        // cleared.
        assertEquals(listOf(false, false), active)
        assertEquals(1, shadowOf(host.app).unboundServiceConnections.size)
        assertEquals("Stopped", lastStatus)
        assertNull(plugin.stopRequest)
    }

    @Test
    fun getVpnStatusRestartsInactiveControllers() {
        host.attach()
        assertEquals("Stopped", host.call("getVPNStatus"))
        start()
        host.advance(2100)
        cancelTraffic()
        // getVPNStatus restarts the stopped watch but not traffic, whose stream was cancelled.
        plugin.serviceWatchController().stop()
        assertEquals("Started", host.call("getVPNStatus"))
        assertEquals(listOf(true, false), active)
    }

    @Test
    fun statusCheckPicksUpARunningVpnOnAttachAndSeesItStop() {
        // The service runs before attach, so the attach-time check reports Started first.
        host.service = Robolectric.buildService(VPNService::class.java).create()
        host.attach()
        host.advance(300)
        assertEquals("flutter_singbox/status: Started", host.log.first())
        assertEquals(listOf(true, true), active)
        // Within 1.1 s of stopSelf the status turns Stopped and both controllers are inactive.
        host.service!!.get().stopSelf()
        host.advance(1100)
        assertEquals("Stopped", lastStatus)
        assertEquals(listOf(false, false), active)
    }

    @Test
    fun trafficStreamSendsTotalsUntilCancelled() {
        running()
        ShadowTrafficStats.setTotalTxBytes(7)
        ShadowTrafficStats.setTotalRxBytes(9)
        // One more second gives a traffic tick carrying the shadow totals.
        host.advance(1000)
        assertEquals("flutter_singbox/traffic: {uplink=7, downlink=9}", host.log.last())
        cancelTraffic()
        host.advance(2000)
        assertFalse(plugin.trafficController().status.isActive())
    }

    @Test
    fun systemServiceProviderAnswersFromPluginOrService() {
        host.attach()
        // 5 and 13 answer 3L, and 13 does so while a service exists; once it is destroyed and its
        // holder cleared, 14 throws IllegalStateException.
        assertEquals(3L, SystemServiceProvider(5)())
        assertEquals("0.3.0", SystemServiceProvider(6)())
        val service = Robolectric.buildService(VPNService::class.java).create()
        assertEquals(3L, SystemServiceProvider(13)())
        service.destroy()
        assertThrows(IllegalStateException::class.java) { SystemServiceProvider(14)() }
    }
}
