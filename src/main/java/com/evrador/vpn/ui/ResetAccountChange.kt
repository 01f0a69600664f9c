package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

/**
 * Stores raw input; only ResetPasswordAction trims it before submitting.
 */
private class ResetAccountChange(
    private val resetAccount: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        resetAccount.value = value
    }
}
