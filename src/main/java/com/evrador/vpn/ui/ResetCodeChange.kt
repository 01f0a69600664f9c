/*
 * Change callback that stores each edit of the reset code field in the state ResetPasswordAction
 * later reads.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

internal class ResetCodeChange(
    private val resetCode: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        resetCode.value = value
    }
}
