/*
 * Click handler that calls one of two callbacks, chosen by the login flag fixed at construction.
 */
package com.evrador.vpn.ui

/** 首页账号区点击逻辑：未登录时跳转登录；已登录时切换账号。 */
class HomeAccountAction(
    private val loggedIn: Boolean,
    private val onSwitchAccount: () -> Unit,
    private val onLogin: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (loggedIn) onSwitchAccount() else onLogin()
    }
}
