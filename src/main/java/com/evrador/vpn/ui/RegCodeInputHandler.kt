/*
 * Text-field callback that stores each typed value in the registration code state.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

internal class RegCodeInputHandler(private val regCodeState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = setRegCode(regCodeState, it)
}
