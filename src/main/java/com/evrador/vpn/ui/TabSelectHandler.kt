/*
 * Click callback that sets the auth tab state to its fixed key.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

internal class TabSelectHandler(private val key: String, private val tabState: MutableState<String>) : () -> Unit {
    override fun invoke() = setAuthTab(tabState, key)
}
