/*
 * Submits the login form, choosing SMS-code or password login from the loginBySms flag and
 * wrapping the Session call in the loading flag. On success it clears the message and calls
 * onDone, and on failure it shows the returned error.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

import com.evrador.vpn.core.Session

internal class LoginSubmitAction(
    private val loginBySmsState: MutableState<Boolean>, private val loginAccountState: MutableState<String>,
    private val loginCodeState: MutableState<String>, private val loginPwdState: MutableState<String>,
    private val loginMsgState: MutableState<String>, private val loginMsgErrState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>, private val onDone: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Clears the error flag and shows an in-progress message before the call, so an earlier
        // error does not stay on screen.
        setLoading(loadingState, true); setLoginMsgErr(loginMsgErrState, false); setLoginMsg(loginMsgState, "登录中…")
        // Account and code are trimmed, but the password is passed as typed, so leading or
        // trailing spaces stay part of it.
        val err = if (getLoginBySms(loginBySmsState))
            Session.loginBySms(getLoginAccount(loginAccountState).trim(), getLoginCode(loginCodeState).trim())
        else Session.loginByPassword(getLoginAccount(loginAccountState).trim(), getLoginPwd(loginPwdState))
        setLoading(loadingState, false)
        if (err != null) { setLoginMsg(loginMsgState, "✗ $err"); setLoginMsgErr(loginMsgErrState, true) }
        else { setLoginMsg(loginMsgState, ""); onDone() }
    }
}
