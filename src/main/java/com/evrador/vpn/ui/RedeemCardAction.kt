/*
 * Validates the card account and code, then calls Session.redeemCard and reports the outcome
 * through shared message, error-flag and loading states, running onDone only when redemption
 * succeeds.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState
import com.evrador.vpn.core.Session

internal class RedeemCardAction(
    private val onDone: () -> Unit,
    private val cardAccount: MutableState<String>,
    private val cardMsg: MutableState<String>,
    private val cardMsgErr: MutableState<Boolean>,
    private val cardCode: MutableState<String>,
    private val loading: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Checks stop at the first failure, so an invalid account is reported before a blank code,
        // and neither case reaches Session.
        if (!validAccount(cardAccount.value.trim())) {
            cardMsg.value = "✗ 请输入正确的手机号或邮箱"
            cardMsgErr.value = true
        } else if (cardCode.value.isBlank()) {
            cardMsg.value = "✗ 请输入卡密"
            cardMsgErr.value = true
        } else {
            loading.value = true
            cardMsgErr.value = false
            cardMsg.value = "激活中…"
            // Both values are trimmed here, matching the trimmed account that validAccount
            // checked.
            val r = Session.redeemCard(cardAccount.value.trim(), cardCode.value.trim())
            loading.value = false
            // A non-null result is the error text, shown with a cross prefix, and null means
            // success, which clears the message.
            if (r != null) {
                cardMsg.value = "✗ $r"
                cardMsgErr.value = true
            } else {
                cardMsg.value = ""
                onDone()
            }
        }
    }
}
