/*
 * Composable row content that renders the label for the stage of the snapshot captured at
 * construction.
 */
package com.evrador.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.evrador.vpn.core.Updater

/** 阻断层按钮内的文字：按当前更新阶段显示。 */
class UpdateGateStageLabel(
    private val update: Updater.Snapshot,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The RowScope receiver is unused. The text only changes when a new instance is built with
        // a new snapshot.
        Text(updateStageText(update.stage), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
