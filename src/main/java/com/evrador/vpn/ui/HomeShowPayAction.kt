/*
 * Sets the shared showPay state to true; nothing here resets it.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

/** 点击后显示支付区。 */
class HomeShowPayAction(
    private val showPay: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPay.value = true
    }
}
