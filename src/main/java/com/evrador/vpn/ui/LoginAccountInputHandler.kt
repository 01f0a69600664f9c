/*
 * Text-field callback that stores each typed value in the login account state.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

internal class LoginAccountInputHandler(private val loginAccountState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = setLoginAccount(loginAccountState, it)
}
