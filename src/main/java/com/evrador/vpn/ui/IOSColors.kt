/*
 * Fixed color constants for a light theme, read directly by UI code.
 */
package com.evrador.vpn.ui

import androidx.compose.ui.graphics.Color

/** iOS 风格（浅色）配色。 */
object IOSColors {
    /**
     * Each value is a 32-bit ARGB literal, and the leading FF makes the color fully opaque.
     */
    val bg = Color(0xFFF2F2F7)
    val card = Color(0xFFFFFFFF)
    val cardPressed = Color(0xFFE5E5EA)
    val fill = Color(0xFFE9E9EB)
    val textPrimary = Color(0xFF000000)
    val textSecondary = Color(0xFF8E8E93)
    val textTertiary = Color(0xFFC7C7CC)
    val blue = Color(0xFF007AFF)
    val green = Color(0xFF34C759)
    val red = Color(0xFFFF3B30)
    val orange = Color(0xFFFF9500)
    val yellow = Color(0xFFFFCC00)
    /**
     * This has the same value as cardPressed.
     */
    val separator = Color(0xFFE5E5EA)
    val gradientTop = Color(0xFFF9F9FB) // 渐变顶部
    val gradientBottom = Color(0xFFEFF1F6) // 渐变底部
}
