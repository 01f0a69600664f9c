/*
 * Requests a verification code through Session.sendSms with the account exactly as typed, without
 * trimming, then sets the reset message to either the returned error, with the error flag on, or a
 * sent confirmation, with the flag cleared.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState
import com.evrador.vpn.core.Session

internal class SendSmsAction(
    private val resetAccount: MutableState<String>,
    private val resetMsg: MutableState<String>,
    private val resetMsgErr: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val r = Session.sendSms(resetAccount.value)
        if (r != null) {
            resetMsg.value = "✗ $r"
            resetMsgErr.value = true
        } else {
            resetMsg.value = "✓ 验证码已发送"
            resetMsgErr.value = false
        }
    }
}
