package com.evrador.vpn.core

import android.content.Intent
import android.net.VpnService

import com.evrador.vpn.App
import com.evrador.vpn.net.Credentials

/** Starts and stops EvradorVpnService for the screens and Session. */
object VpnManager {

    /**
     * Null when the tunnel is being started, "__NEED_PERMISSION__" while the VPN permission is not
     * held yet, else the error text.
     */
    fun connect(creds: Credentials): String? {
        if (!creds.isValid) return "凭据不完整，请重新激活"
        val ctx = App.instance
        if (VpnService.prepare(ctx) != null) return "__NEED_PERMISSION__"
        ctx.startForegroundService(
            Intent(ctx, EvradorVpnService::class.java).putExtra(EvradorVpnService.EXTRA_CREDS, creds.toJson().toString())
        )
        return null
    }

    fun disconnect() = EvradorVpnService.stopRunning()

    fun isRunning(): Boolean = EvradorVpnService.isRunning
}
