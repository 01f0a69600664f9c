/*
 * Text-field callback that stores each typed value in the registration account state.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

internal class RegAccountInputHandler(private val regAccountState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = setRegAccount(regAccountState, it)
}
