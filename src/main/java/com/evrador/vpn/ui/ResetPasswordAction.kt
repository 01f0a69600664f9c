/*
 * Submits a password reset through Session.resetPassword and publishes the result through the
 * shared message and error flags, calling onDone only on success.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState
import com.evrador.vpn.core.Session

internal class ResetPasswordAction(
    private val onDone: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val resetMsgErr: MutableState<Boolean>,
    private val resetAccount: MutableState<String>,
    private val resetCode: MutableState<String>,
    private val resetPwd: MutableState<String>,
    private val resetMsg: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        loading.value = true
        resetMsgErr.value = false
        // Account and code are trimmed, but the password is passed exactly as typed, so
        // surrounding spaces remain part of it.
        val r = Session.resetPassword(
            resetAccount.value.trim(),
            resetCode.value.trim(),
            resetPwd.value
        )
        loading.value = false
        // A non-null result is the error text to show, and null clears the message.
        if (r != null) {
            resetMsg.value = "✗ $r"
            resetMsgErr.value = true
        } else {
            resetMsg.value = ""
            onDone()
        }
    }
}
