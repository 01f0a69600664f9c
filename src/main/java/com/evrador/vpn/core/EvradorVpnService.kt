/*
 * Receives a credentials JSON string in the start intent and chooses the server. It uses the
 * cached node whose id matches the credentials' nodeId, or else the credentials' own address. It
 * then runs in the foreground, establishes a TUN interface that routes all IPv4 traffic, and hands
 * the interface's descriptor and a settings map to TunEngine. State is shared through the
 * companion: isRunning, current (the instance that holds the tunnel) and the two callbacks that
 * screens set. closeTunnel undoes start; shutdown also leaves the foreground and stops the
 * service, and errors, onRevoke, onDestroy and stopRunning all reach it.
 */
package com.evrador.vpn.core

import android.app.Notification
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor

import com.evrador.vpn.R
import com.evrador.vpn.net.Credentials

import engine.TunEngine

import java.net.InetAddress

import org.json.JSONObject

/**
 * The tunnel: builds the TUN interface and hands it, with the chosen server's settings, to the
 * protocol engine.
 */
class EvradorVpnService : VpnService() {

    /**
     * Kept so closeTunnel can close the interface; null when no tunnel is up.
     */
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val raw = intent?.getStringExtra(EXTRA_CREDS)
        if (raw == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A new start replaces the running tunnel; stopping the service here would end the new one.
        if (isRunning) closeTunnel()
        // Any exception from parsing the JSON or building the tunnel becomes error text, so every
        // failure takes the same shutdown path below.
        val err = try {
            start(Credentials.fromJson(JSONObject(raw)))
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
        if (err != null) {
            onError?.invoke("连接失败: $err")
            shutdown()
        }
        return START_NOT_STICKY
    }

    /** Null once the engine runs, else the reason. */
    private fun start(c: Credentials): String? {
        // The node chosen in NodeSheet, from the cached list; else the credentials' own server.
        val node = Session.store.loadNodes().firstOrNull { c.nodeId.isNotBlank() && it.id == c.nodeId }
        val server = node?.host ?: c.address
        val port = node?.port ?: c.port
        startForeground(NOTIFICATION_ID, Notification.Builder(this, "evrador_vpn")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("已连接 ${node?.name ?: server}")
            .setOngoing(true)
            .build())
        val pfd = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(1500)
            .addAddress(InetAddress.getByName("172.19.0.1"), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName("1.1.1.1"))
            .establish() ?: return "无法建立 VPN 隧道"
        tun = pfd
        val settings = mapOf(
            "uuid" to c.uuid, "flow" to c.flow, "fp" to c.fp,
            "server" to server, "port" to port.toString(),
            "sni" to (node?.sni ?: c.sni), "pbk" to (node?.pbk ?: c.pbk), "sid" to (node?.sid ?: c.sid)
        )
        // A non-null result from TunEngine.start is an error message and returns before isRunning
        // is set; tun is already assigned, so the shutdown that follows still closes it.
        TunEngine.start(settings, pfd.fd)?.let { return it }
        current = this
        isRunning = true
        onStateChanged?.invoke(true)
        return null
    }

    private fun closeTunnel() {
        TunEngine.stop()
        try { tun?.close() } catch (e: Exception) {}
        tun = null
        if (current === this) current = null
        // The callback fires only when the state really flips, so a start that failed before
        // isRunning was set reports no disconnect.
        val was = isRunning
        isRunning = false
        if (was) onStateChanged?.invoke(false)
    }

    private fun shutdown() {
        closeTunnel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onRevoke() = shutdown()

    override fun onDestroy() {
        // Tears down only when this instance holds the tunnel.
        if (current === this) shutdown()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_CREDS = "creds"
        private const val NOTIFICATION_ID = 1

        @Volatile var isRunning = false
            private set
        var onStateChanged: ((Boolean) -> Unit)? = null
        var onError: ((String) -> Unit)? = null

        private var current: EvradorVpnService? = null

        internal fun stopRunning() {
            current?.shutdown()
        }
    }
}
