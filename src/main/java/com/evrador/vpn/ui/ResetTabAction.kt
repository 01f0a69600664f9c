/*
 * Click handler that selects the reset tab by writing "reset" into shared tab state.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

internal class ResetTabAction(
    private val tab: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        tab.value = "reset"
    }
}
