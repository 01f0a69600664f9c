/*
 * A single shared no-op callback, for places that require a dismiss lambda.
 */
package com.evrador.vpn.ui

/** 更新阻断层的空回调：什么也不做。 */
object UpdateGateDismiss : () -> Unit {
    override fun invoke() {}
}
