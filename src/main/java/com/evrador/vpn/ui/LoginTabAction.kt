/*
 * Click handler that selects the login tab by writing "login" into shared tab state.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

internal class LoginTabAction(
    private val tab: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        tab.value = "login"
    }
}
