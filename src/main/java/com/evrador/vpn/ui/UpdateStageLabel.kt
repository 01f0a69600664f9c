/*
 * Composable button content that shows the text updateStageText returns for the captured
 * snapshot's stage.
 */
package com.evrador.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.evrador.vpn.core.Updater

/** 按钮内的文字：按当前更新阶段显示。 */
class UpdateStageLabel(
    private val update: Updater.Snapshot,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The scope parameter is ignored. The font size and weight are fixed, so only the stage
        // string changes the output.
        Text(updateStageText(update.stage), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
