/*
 * Text-field callback that stores each typed value in the login code state.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

internal class LoginCodeInputHandler(private val loginCodeState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = setLoginCode(loginCodeState, it)
}
