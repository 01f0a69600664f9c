/*
 * Sets the shared showNodes state to true; nothing here resets it.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

/** 点击后显示节点列表。 */
class HomeShowNodesAction(
    private val showNodes: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showNodes.value = true
    }
}
