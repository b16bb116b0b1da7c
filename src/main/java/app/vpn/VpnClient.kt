package app.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.tecclub.flutter_singbox.bg.VPNService
import kotlinx.coroutines.launch

/** Binds VPNService; each connection change rechecks the service status. */
class VpnClient(private val plugin: FlutterSingboxPlugin) : ServiceConnection {
    // Flag 0: a bind never brings back a service that stopped itself.
    fun connect() = plugin.context.bindService(Intent(plugin.context, VPNService::class.java), this, 0)

    fun disconnect() = plugin.context.unbindService(this)

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) = checkStatus()

    override fun onServiceDisconnected(name: ComponentName?) = checkStatus()

    private fun checkStatus() {
        plugin.scope.launch { CheckServiceStatusCoroutine(plugin) }
    }
}
