/*
 * Click handler that inverts the shared loginBySms flag on each call, so two clicks restore its
 * starting value.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

internal class ToggleLoginBySmsAction(
    private val loginBySms: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        loginBySms.value = !loginBySms.value
    }
}
