// Stand-in for the VLESS/Reality protocol engine, which is not rebuilt here. It takes the server
// settings and the TUN descriptor from EvradorVpnService, checks that they are complete, and keeps a
// running state until it is stopped. It carries no traffic.
package engine

object TunEngine {

    private val required = listOf("uuid", "flow", "fp", "server", "port", "sni", "pbk", "sid")

    @Volatile var running = false
        private set
    @Volatile var settings: Map<String, String> = emptyMap()
        private set

    /** Null once running, else what is wrong. */
    fun start(settings: Map<String, String>, tunFd: Int): String? {
        val missing = required.filter { settings[it].isNullOrBlank() }
        if (missing.isNotEmpty()) return "缺少参数 ${missing.joinToString()}"
        if (settings.getValue("port").toIntOrNull() !in 1..65535) return "端口不合法"
        if (tunFd < 0) return "隧道无效"
        this.settings = settings
        running = true
        return null
    }

    fun stop() {
        running = false
        settings = emptyMap()
    }
}
