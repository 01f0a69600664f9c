/*
 * Runs the connect button's logic by checking in order whether it is connected, then logged in,
 * then has stored credentials. Only the first matching branch runs. onConnect only ever receives
 * credentials with a non-blank uuid.
 */
package com.evrador.vpn.ui

import com.evrador.vpn.core.Session
import com.evrador.vpn.net.Credentials

/**
 * 首页"连接"按钮的点击逻辑：已连接 -> 断开；未登录 -> 跳登录；已登录但未激活 -> 跳激活；
 * 其余情况取订阅凭据发起连接。
 */
class HomeConnectAction(
    private val connected: Boolean,
    private val onDisconnect: () -> Unit,
    private val loggedIn: Boolean,
    private val onError: (String) -> Unit,
    private val onLogin: () -> Unit,
    private val onActivate: () -> Unit,
    private val onConnect: (Credentials) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (connected) {
            onDisconnect()
            return
        }
        if (!loggedIn) {
            // The error message is raised before the redirect callback runs.
            onError("请先登录账号，登录后才能连接")
            onLogin()
            return
        }
        // 没有凭据或 uuid 为空即视为未激活
        val c = Session.creds()
        if (c == null || c.uuid.isBlank()) {
            onError("尚未激活，请先粘贴激活链接")
            onActivate()
            return
        }
        onConnect(c)
    }
}
