// Stand-in for the proxy core that runs the config inside the VPN: it only parses the JSON config,
// throwing on an empty or invalid one.
package proxycore

import org.json.JSONObject
import java.io.Closeable

class ProxyCore(config: String) : Closeable {
    init {
        JSONObject(config)
    }

    override fun close() {}
}
