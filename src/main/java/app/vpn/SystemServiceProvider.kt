/*
 * Acts as a callable that returns a system service or an app version value, selected by an integer
 * type code. Codes 0 to 7 read from the plugin context holder, and every other code reads from the
 * service context holder. A code and the same code plus 8 return the same kind of value, but from
 * different contexts. Each access resolves its context and service again, with nothing cached.
 */
package app.vpn

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager

/**
 * type picks both the context to use and the value that invoke returns.
 */
class SystemServiceProvider(val type: Int) : () -> Any {
    
    /**
     * These shared instances, for codes 1, 3 and 4, all resolve against the plugin context.
     */
    companion object {
        val connectivityProvider = SystemServiceProvider(1)
        val packageManagerProvider = SystemServiceProvider(3)
        val powerProvider = SystemServiceProvider(4)
    }
    
    // Types 0..7 resolve against the plugin context holder, all other types against the service one
    private val sourceContext: Context
        get() = if (type in 0..7) PluginContextHolder.provider.context() else ServiceContextHolder.provider.requireContext()
    
    val notificationManager: NotificationManager
        get() = sourceContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    
    val clipboardManager: ClipboardManager
        get() = sourceContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    
    val connectivityManager: ConnectivityManager
        get() = sourceContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    
    val wifiManager: WifiManager
        get() = sourceContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    
    val powerManager: PowerManager
        get() = sourceContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    
    private val packageManager: PackageManager
        get() = sourceContext.packageManager
    
    /**
     * On API 28 and above this reads longVersionCode. Older releases return the int versionCode
     * widened to Long. If the package is not found, the result is 0.
     */
    fun getVersionCode(): Long {
        return try {
            val context = sourceContext
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toLong()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            0L
        }
    }
    
    fun getVersionName(): String {
        return try {
            val context = sourceContext
            // A null versionName is returned as an empty string.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            "com.example.flutter_singbox"
        }
    }
    
    /**
     * The result is boxed as Any. For example, code 9 returns the ConnectivityManager from the
     * service context, and code 5 returns a Long. Code 7, and any unmatched code such as 15,
     * returns the WifiManager. A code like 15 or -1 falls outside 0 to 7, so it uses the service
     * context.
     */
    override fun invoke(): Any {
        return when (type) {
            0, 8 -> clipboardManager
            1, 9 -> connectivityManager
            2, 10 -> notificationManager
            3, 11 -> packageManager
            4, 12 -> powerManager
            5, 13 -> getVersionCode()
            6, 14 -> getVersionName()
            7 -> wifiManager
            else -> wifiManager
        }
    }
}
