/*
 * Text-field callback that stores each typed value in the registration password state.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

internal class RegPwdInputHandler(private val regPwdState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = setRegPwd(regPwdState, it)
}
