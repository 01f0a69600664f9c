/*
 * Change callback that stores every edit of the card code field in its shared state.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

internal class CardCodeChange(
    private val cardCode: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        cardCode.value = value
    }
}
