/*
 * If the stage is exactly "ready", it applies the update; every other stage, including unexpected
 * values, triggers a download.
 */
package com.evrador.vpn.ui

import com.evrador.vpn.core.Updater

/** 强制更新弹框按钮：已就绪则应用更新，否则触发下载。 */
class UpdateGateButtonAction(
    private val update: Updater.Snapshot,
    private val onApply: () -> Unit,
    private val onDownload: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (update.stage == "ready") onApply() else onDownload()
    }
}
