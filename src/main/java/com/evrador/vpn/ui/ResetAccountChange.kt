/*
 * Change callback that copies each edit of the reset account field into its shared state.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

internal class ResetAccountChange(
    private val resetAccount: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        resetAccount.value = value
    }
}
