/*
 * Change callback that stores each edit of the new password field, untrimmed, in shared state.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

internal class ResetPwdChange(
    private val resetPwd: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        resetPwd.value = value
    }
}
