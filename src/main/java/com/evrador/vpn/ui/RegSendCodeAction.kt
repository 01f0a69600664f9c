/*
 * Requests an SMS code for the registration account and reports the outcome in the registration
 * message state, setting the error flag to match.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

import com.evrador.vpn.core.Session

internal class RegSendCodeAction(private val regAccountState: MutableState<String>, private val regMsgState: MutableState<String>, private val regMsgErrState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // A non-null result from sendSms is the error text to show.
        Session.sendSms(getRegAccount(regAccountState))?.let { setRegMsg(regMsgState, "✗ $it"); setRegMsgErr(regMsgErrState, true) }
            ?: run { setRegMsg(regMsgState, "✓ 验证码已发送，请查收"); setRegMsgErr(regMsgErrState, false) }
    }
}
