/*
 * Activates the typed auth link through Session.activate, setting the shared loading flag around
 * the call, then either shows the returned error or calls onDone.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

import com.evrador.vpn.core.Session

internal class LinkActivateAction(
    private val linkState: MutableState<String>, private val linkMsgState: MutableState<String>,
    private val linkMsgErrState: MutableState<Boolean>, private val loadingState: MutableState<Boolean>,
    private val onDone: () -> Unit
) : () -> Unit {
    override fun invoke() {
        setLoading(loadingState, true); setLinkMsgErr(linkMsgErrState, false)
        val err = Session.activate(getAuthLink(linkState).trim())
        setLoading(loadingState, false)
        // A non-null result is the error text, and null counts as success.
        if (err != null) { setLinkMsg(linkMsgState, "✗ $err"); setLinkMsgErr(linkMsgErrState, true) } else onDone()
    }
}
