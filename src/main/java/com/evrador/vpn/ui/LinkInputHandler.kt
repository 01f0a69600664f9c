/*
 * Text-field callback that writes each typed value into the auth link state.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

internal class LinkInputHandler(private val linkState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = setAuthLink(linkState, it)
}
