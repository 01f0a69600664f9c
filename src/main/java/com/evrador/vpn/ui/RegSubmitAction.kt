/*
 * Checks the registration form locally, then registers through Session and reports the outcome in
 * the registration message state. Each failed check sets an error message and returns before any
 * loading or network work starts.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

import com.evrador.vpn.core.Session
import com.evrador.vpn.net.ApiException

internal class RegSubmitAction(
    private val regAccountState: MutableState<String>, private val regCodeState: MutableState<String>,
    private val regPwdState: MutableState<String>, private val regPwd2State: MutableState<String>,
    private val regMsgState: MutableState<String>, private val regMsgErrState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>, private val onDone: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (!validAccount(getRegAccount(regAccountState))) {
            setRegMsg(regMsgState, "✗ 请输入正确的手机号或邮箱"); setRegMsgErr(regMsgErrState, true); return
        }
        if (getRegCode(regCodeState).isBlank()) {
            setRegMsg(regMsgState, "✗ 请输入验证码"); setRegMsgErr(regMsgErrState, true); return
        }
        // The length is checked on the untrimmed password, so 5 characters fails, 6 passes, and 33
        // fails.
        if (getRegPwd(regPwdState).length !in 6..32) {
            setRegMsg(regMsgState, "✗ 请设置 6-32 位登录密码"); setRegMsgErr(regMsgErrState, true); return
        }
        if (getRegPwd(regPwdState) != getRegPwd2(regPwd2State)) {
            setRegMsg(regMsgState, "✗ 两次输入的密码不一致"); setRegMsgErr(regMsgErrState, true); return
        }
        setLoading(loadingState, true); setRegMsgErr(regMsgErrState, false)
        // Only ApiException is caught here, and its message becomes the error text.
        try {
            val rr = Session.register(getRegAccount(regAccountState).trim(), getRegCode(regCodeState).trim(), getRegPwd(regPwdState))
            // A non-blank link field leads to onDone, while otherwise only the response's msg, or
            // a default, is shown and onDone is not called.
            if (rr.optString("link").isNotBlank()) {
                setRegMsg(regMsgState, "✓ 注册成功，已自动开通，免费试用 3 小时"); setRegMsgErr(regMsgErrState, false); onDone()
            } else {
                setRegMsg(regMsgState, "✓ " + rr.optString("msg", "注册成功")); setRegMsgErr(regMsgErrState, false)
            }
        } catch (e: ApiException) { setRegMsg(regMsgState, "✗ ${e.message}"); setRegMsgErr(regMsgErrState, true) }
        // Runs after both the success path and the ApiException path, so the loading flag is
        // cleared either way.
        setLoading(loadingState, false)
    }
}
