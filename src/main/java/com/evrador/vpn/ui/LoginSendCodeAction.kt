/*
 * Requests an SMS code for the login account and reports the outcome in the login message state,
 * with the error flag set to match.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

import com.evrador.vpn.core.Session

internal class LoginSendCodeAction(private val loginAccountState: MutableState<String>, private val loginMsgState: MutableState<String>, private val loginMsgErrState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // A non-null result from sendSms is shown as the error text, and the account is passed
        // untrimmed.
        Session.sendSms(getLoginAccount(loginAccountState))?.let { setLoginMsg(loginMsgState, "✗ $it"); setLoginMsgErr(loginMsgErrState, true) }
            ?: run { setLoginMsg(loginMsgState, "✓ 验证码已发送"); setLoginMsgErr(loginMsgErrState, false) }
    }
}
