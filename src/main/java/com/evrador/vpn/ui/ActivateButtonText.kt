/*
 * Button content written as a composable lambda object, where reading the shared loading flag
 * during composition switches the label to its in-progress text while loading is true.
 */
package com.evrador.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class ActivateButtonText(
    private val loading: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (loading.value) "激活中…" else "激活", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
