/*
 * Label for an outlined button, drawn in IOSColors.blue, that reads the shared loading flag on
 * each composition, so the text swaps to its in-progress wording whenever a caller sets loading to
 * true.
 */
package com.evrador.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class AuthOutlinedButtonText(
    private val loading: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            if (loading.value) "处理中…" else "登录并自动激活",
            color = IOSColors.blue,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
