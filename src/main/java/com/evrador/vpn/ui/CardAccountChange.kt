/*
 * Text-field change callback that writes each new value straight into the shared card account
 * state.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

internal class CardAccountChange(
    private val cardAccount: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        cardAccount.value = value
    }
}
