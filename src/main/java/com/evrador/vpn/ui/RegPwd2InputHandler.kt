/*
 * Text-field callback that stores each typed value in the repeated password state.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

internal class RegPwd2InputHandler(private val regPwd2State: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = setRegPwd2(regPwd2State, it)
}
