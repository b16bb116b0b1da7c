/*
 * Runs the VPN: a start-action command closes any previous core and TUN, then builds a ProxyCore
 * from the intent's config and, in "vpn" mode, a TUN routing all IPv4 traffic. Any exception is
 * logged and the service stops itself. It is published in ServiceContextHolder from onCreate until
 * onDestroy.
 */
package com.tecclub.flutter_singbox.bg

import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.ParcelFileDescriptor
import android.util.Log
import app.settings.Settings
import app.vpn.ServiceContextHolder
import proxycore.ProxyCore
import java.net.InetAddress

class VPNService : VpnService() {
    private var core: ProxyCore? = null
    private var tun: ParcelFileDescriptor? = null

    override fun onCreate() {
        super.onCreate()
        ServiceContextHolder.provider.current = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "io.nekohasekai.sfa.ACTION_START") {
            try {
                core?.close()
                tun?.close()
                core = ProxyCore(intent.getStringExtra("config_content").orEmpty())
                if (Settings.serviceMode == "vpn") {
                    // null when Android refuses the TUN
                    tun = Builder()
                        .addAddress(InetAddress.getByName("172.19.0.1"), 30)
                        .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                        .establish()
                }
            } catch (e: Exception) {
                Log.e("VPNService", "Start failed: ${e.message}")
                stopSelf()
            }
        }
        // Not recreated after the system kills it.
        return START_NOT_STICKY
    }

    /**
     * VpnService.onBind answers only its system interface action, so other binds get a plain
     * Binder and bindService connects.
     */
    override fun onBind(intent: Intent?) = super.onBind(intent) ?: Binder()

    override fun onDestroy() {
        core?.close()
        tun?.close()
        ServiceContextHolder.provider.current = null
        super.onDestroy()
    }
}
