/*
 * Text-field callback that stores each typed value in the login password state.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

internal class LoginPwdInputHandler(private val loginPwdState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = setLoginPwd(loginPwdState, it)
}
