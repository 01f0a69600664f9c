/*
 * Picks apply or download by an exact string match on the snapshot stage, so any other stage
 * triggers a download.
 */
package com.evrador.vpn.ui

import com.evrador.vpn.core.Updater

/** 更新弹框按钮：已就绪则应用更新，否则触发下载。 */
class UpdateDialogButtonAction(
    private val update: Updater.Snapshot,
    private val onApply: () -> Unit,
    private val onDownload: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (update.stage == "ready") onApply() else onDownload()
    }
}
