/*
 * Shows two modal bottom sheets that work the same way: each loads a list from Session once when
 * it enters composition, shows a spinner until the load returns, shows a message if the list is
 * empty, and otherwise shows one card per entry. NodeSheet marks the node whose id matches the
 * stored credentials and passes a tapped node's id to onSelect; it does not switch nodes itself.
 * PaySheet creates an order for a plan in a coroutine and, on success, shows a button that opens
 * the returned payment URL outside the app. Failures reach the caller through onError, and private
 * helpers format each row's flag, subtitle and price.
 */
package com.evrador.vpn.ui

import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrador.vpn.core.Session
import com.evrador.vpn.net.NodeItem
import com.evrador.vpn.net.Plan

import java.math.BigDecimal

import kotlinx.coroutines.launch

/** 节点国旗：两字母 ISO → 旗帜 emoji；未知→🌐。 */
private fun flagEmoji(flag: String): String = when (flag.lowercase()) {
    "us" -> "🇺🇸"; "jp" -> "🇯🇵"; "sg" -> "🇸🇬"; "hk" -> "🇭🇰"
    "kr" -> "🇰🇷"; "cn", "tw" -> "🇨🇳"; else -> "🌐"
}

/** 金额显示：整数不带小数，其余去掉末尾零；非有限值显示 "0"。 */
private fun formatAmount(v: Double): String =
    if (v.isNaN() || v.isInfinite()) "0" else {
        // The Long round-trip finds whole numbers: 12.0 becomes "12". Otherwise the value's
        // shortest decimal text goes through BigDecimal, so 9.9 prints "9.9", not a long binary
        // expansion. Very large values such as 1e20 saturate toLong, fail the comparison, and
        // print in plain form, "100000000000000000000", not "1.0E20".
        val l = v.toLong()
        if (v == l.toDouble()) l.toString() else BigDecimal(v.toString()).stripTrailingZeros().toPlainString()
    }

/**
 * Joins the parts that are present with " · ". Flag "jp" and ms 42 give "JP · 延迟 42ms". A blank
 * flag and a null ms leave the list empty, so the row shows "—" instead of an empty line.
 */
private fun nodeSubtitle(n: NodeItem): String {
    val parts = arrayListOf<String>()
    if (n.flag.isNotBlank()) parts += n.flag.uppercase()
    n.ms?.let { parts += "延迟 ${it}ms" }
    return parts.ifEmpty { listOf("—") }.joinToString(" · ")
}

/** 节点列表底部弹窗：每行 国旗 + 名称 + 延迟，点击选中。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NodeSheet(onDismiss: () -> Unit, onSelect: (String) -> Unit) {
    // Both states live in remember, so they survive recomposition and reset only when the sheet
    // leaves composition.
    var nodes by remember { mutableStateOf<List<NodeItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // This is read on every recomposition, so the check mark follows the credentials stored at
    // that moment. With no credentials, the value is the empty string.
    val currentId = Session.creds()?.nodeId.orEmpty()
    // The Unit key runs the fetch once per time the sheet is shown. loading turns false only after
    // fetchNodes returns, so an empty result shows the fallback message, not a spinner.
    LaunchedEffect(Unit) { nodes = Session.fetchNodes(); loading = false }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = IOSColors.bg) {
        Column(Modifier.fillMaxWidth().padding(24.dp)) {
            Text("选择节点", color = IOSColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            if (loading) {
                CircularProgressIndicator(color = IOSColors.blue)
            } else if (nodes.isEmpty()) {
                Text("节点列表不可用，使用主节点", color = IOSColors.textSecondary)
            } else {
                // The height cap keeps a long node list scrolling inside the sheet and leaves room
                // for the title and bottom spacing.
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 400.dp)) {
                    items(nodes) { n ->
                        val selected = n.id == currentId
                        // clickable comes before padding, so the whole card, padding included, is
                        // the tap target.
                        Row(
                            Modifier.fillMaxWidth().background(IOSColors.card, RoundedCornerShape(12.dp))
                                .clickable { onSelect(n.id) }.padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(flagEmoji(n.flag), fontSize = 26.sp)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(n.name, color = IOSColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                                Text(nodeSubtitle(n), color = IOSColors.textSecondary, fontSize = 12.sp)
                            }
                            // At most the rows whose id equals currentId get the mark. Tapping
                            // only calls onSelect and does not change currentId here.
                            if (selected) Text("✓", color = IOSColors.green, fontSize = 18.sp)
                        }
                        Spacer(Modifier.height(10.dp))
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** 套餐购买底部弹窗：展示套餐列表，点购买下单后展示支付入口。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaySheet(onDismiss: () -> Unit, onError: (String) -> Unit) {
    var plans by remember { mutableStateOf<List<Plan>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // buying is set when an order starts and cleared when it ends. None of the shown UI reads it.
    var buying by remember { mutableStateOf<Plan?>(null) }
    var orderNo by remember { mutableStateOf<String?>(null) }
    var payUrl by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // This is the same once-per-showing load as in NodeSheet. An empty plan list ends in the
    // "暂无可用套餐" message.
    LaunchedEffect(Unit) { plans = Session.payPlans(); loading = false }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = IOSColors.bg) {
        Column(Modifier.fillMaxWidth().padding(24.dp)) {
            Text("购买套餐", color = IOSColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            if (loading) {
                CircularProgressIndicator(color = IOSColors.blue)
            } else if (plans.isEmpty()) {
                Text("暂无可用套餐", color = IOSColors.textSecondary)
            } else {
                // forEach is used instead of a lazy list, so every plan is composed at once inside
                // the sheet's Column.
                plans.forEach { plan ->
                    Row(
                        Modifier.fillMaxWidth().background(IOSColors.card, RoundedCornerShape(12.dp)).padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(plan.title, color = IOSColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                            Text(plan.desc, color = IOSColors.textSecondary, fontSize = 12.sp)
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            Text("¥${formatAmount(plan.amount)}", color = IOSColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            Text("${plan.days} 天", color = IOSColors.textSecondary, fontSize = 12.sp)
                        }
                        Spacer(Modifier.width(12.dp))
                        Button(
                            onClick = {
                                buying = plan; payUrl = null; orderNo = null
                                scope.launch {
                                    // The link and order number from an earlier purchase are
                                    // cleared first, so a stale payment button disappears while
                                    // this order is pending. The coroutine belongs to the sheet's
                                    // scope and is cancelled if the sheet leaves composition.
                                    val r = Session.createOrder(plan.id, "Gateway_alipay")
                                    r.onSuccess { orderNo = it.orderNo; payUrl = it.payUrl }
                                        .onFailure { onError(it.message ?: "下单失败") }
                                    buying = null
                                }
                            },
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = IOSColors.blue, contentColor = Color.White)
                        ) {
                            Text("购买", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                }
            }
            // The section appears only after a successful order returns a non-null payUrl. It lies
            // outside the plan loop and shows just the latest order's link.
            payUrl?.let { url ->
                Spacer(Modifier.height(12.dp))
                Text("订单已创建，点击跳转支付", color = IOSColors.orange, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed from a context that is not an
                // Activity. A bad URL, or no app able to open it, raises an exception that becomes
                // the "无法打开支付页面" error, so the tap cannot crash the sheet.
                Button(
                    onClick = {
                        try { Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).let { Session.appCtx.startActivity(it) }
                        } catch (_: Exception) { onError("无法打开支付页面") }
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = IOSColors.green, contentColor = Color.White)
                ) { Text("前往支付", fontSize = 16.sp, fontWeight = FontWeight.Bold) }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
