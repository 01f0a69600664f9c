/*
 * Draws the root screen and the Home page in Compose. AppScreen keeps which of Activate, Login or
 * Home is shown, starting on Home only when Session reports activation. It hands every page one
 * onError callback that feeds a single alert, where an error passed in from outside wins over a
 * page's own. HomeScreen reads the account, time left and chosen node from Session on each
 * recomposition and bumps a refresh counter to force new reads after the background subscription
 * fetch, a node choice or closing the pay sheet. A required update gets a dialog over Activate and
 * Login, and on Home a dialog that can be put off until the version row is tapped.
 */
package com.evrador.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evrador.vpn.core.Session
import com.evrador.vpn.core.Updater
import com.evrador.vpn.net.Credentials

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 升级按钮文字：按阶段显示。 */
fun updateStageText(stage: String): String = when (stage) {
    "downloading" -> "下载中…"
    "verifying" -> "校验中…"
    "ready" -> "立即安装"
    "applying" -> "安装中…"
    "failed" -> "重新下载"
    else -> "下载更新"
}

/** 剩余时长：秒数优先，其次天数；都没有时显示 "—"。 */
internal fun timeLeftText(days: Int?, secs: Long?): String = when {
    // Seconds win: when secs is present, days is ignored. Example: secs 90061 gives 90061 / 86400
    // = 1 day and 3661 / 3600 = 1 hour, "剩余 1 天 1 小时".
    secs != null && secs <= 0 -> "已到期"
    secs != null && secs >= 86400 -> "剩余 ${secs / 86400} 天 ${secs % 86400 / 3600} 小时"
    // Under a day: secs 10799 gives 2 hours and 3599 / 60 = 59 minutes, the "2 小时 59 分" the tests
    // expect right after a trial starts.
    secs != null -> "剩余 ${secs / 3600} 小时 ${secs % 3600 / 60} 分"
    // Reached only when secs is null.
    days != null && days <= 0 -> "已到期"
    days != null -> "剩余 $days 天"
    else -> "—"
}

/**
 * 根界面：激活 / 登录 / 首页 之间切换；未激活时从激活页开始。
 * 错误（MainActivity 传入的与各页上报的）以弹框显示，关闭即清除。
 */
@Composable
fun AppScreen(
    connected: Boolean,
    updateSnap: Updater.Snapshot,
    onConnect: (Credentials) -> Unit,
    onDisconnect: () -> Unit,
    onCheckUpdate: () -> Unit,
    onDownloadUpdate: () -> Unit,
    onInstallUpdate: () -> Unit,
    pendingError: String?,
    onClearError: () -> Unit
) {
    // remember has no key, so the start screen is chosen once per composition; after that only the
    // navigation callbacks below change it.
    var screen by remember { mutableStateOf(if (Session.isActivated()) Screen.Home else Screen.Activate) }
    var screenError by remember { mutableStateOf<String?>(null) }
    // A later page error replaces an earlier one that is not yet dismissed.
    val onError: (String) -> Unit = { screenError = it }

    Box(Modifier.fillMaxSize().background(IOSColors.bg)) {
        when (screen) {
            Screen.Activate -> ActivateScreen(onError = onError, onDone = { screen = Screen.Home })
            Screen.Login -> LoginScreen(onError = onError, onLoggedIn = { screen = Screen.Home })
            Screen.Home -> HomeScreen(
                connected = connected, updateSnap = updateSnap, onConnect = onConnect, onDisconnect = onDisconnect,
                onCheckUpdate = onCheckUpdate, onDownloadUpdate = onDownloadUpdate, onInstallUpdate = onInstallUpdate,
                onError = onError, onNavigate = { screen = it }
            )
        }
    }

    // 强制更新：激活 / 登录页上不可关闭
    if (updateSnap.required && screen != Screen.Home) {
        // Shown only off Home; on Home, HomeScreen offers the same update in its own dialog. The
        // button's handler and label come from UpdateGateButtonAction and UpdateGateStageLabel.
        AlertDialog(
            onDismissRequest = UpdateGateDismiss,
            title = { Text("需要更新到 ${updateSnap.version}") },
            text = { UpdateInfo(updateSnap) },
            confirmButton = {
                Button(onClick = UpdateGateButtonAction(updateSnap, onInstallUpdate, onDownloadUpdate), content = { UpdateGateStageLabel(updateSnap)(this) })
            }
        )
    }

    // While pendingError is set, a page error stays hidden behind it.
    val error = pendingError ?: screenError
    if (error != null) {
        // Clearing drops both errors at once, so a page error hidden behind pendingError is never
        // shown.
        val clear = { screenError = null; onClearError() }
        AlertDialog(
            onDismissRequest = clear,
            title = { Text("提示") },
            text = { Text(error) },
            confirmButton = { TextButton(onClick = clear) { Text("好的") } }
        )
    }
}

@Composable
private fun UpdateInfo(update: Updater.Snapshot) {
    Column {
        if (update.notes.isNotBlank()) Text(update.notes, color = IOSColors.textPrimary, fontSize = 14.sp)
        // The percentage appears only in the "downloading" stage.
        if (update.stage == "downloading") Text("已下载 ${update.pct}%", color = IOSColors.textSecondary, fontSize = 13.sp)
        if (update.err.isNotBlank()) Text(update.err, color = IOSColors.red, fontSize = 13.sp)
    }
}

/** 首页：账号与剩余时长、连接按钮、节点、购买、版本。 */
@Composable
private fun HomeScreen(
    connected: Boolean,
    updateSnap: Updater.Snapshot,
    onConnect: (Credentials) -> Unit,
    onDisconnect: () -> Unit,
    onCheckUpdate: () -> Unit,
    onDownloadUpdate: () -> Unit,
    onInstallUpdate: () -> Unit,
    onError: (String) -> Unit,
    onNavigate: (Screen) -> Unit
) {
    val showNodes = remember { mutableStateOf(false) }
    val showPay = remember { mutableStateOf(false) }
    // Bumped when the stored record changes, so the rows below read it again.
    var refresh by remember { mutableIntStateOf(0) }
    // Put off by "稍后" until the next check from the version row.
    var updatePutOff by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once while Home stays composed. The fetch runs on the IO
    // dispatcher, and the bump afterwards makes the rows read Session again.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { Session.subscribeInfo() }
        refresh++
    }

    val loggedIn = Session.isLoggedIn()
    // Session.creds() is not Compose state, so reading refresh here ties this body's recomposition
    // to the counter and each bump re-runs the Session reads.
    val creds = refresh.let { Session.creds() }
    // Shows the cached node's name for the stored id, the raw id when the cache lacks it, and
    // "主节点" when no node is chosen or creds is null.
    val nodeName = creds?.nodeId?.takeIf { it.isNotBlank() }
        ?.let { id -> Session.store.loadNodes().firstOrNull { it.id == id }?.name ?: id } ?: "主节点"

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(Modifier.fillMaxWidth().padding(top = 22.dp, bottom = 6.dp)) {
            Text("生蚝网络", color = IOSColors.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(10.dp))

        // Switching account first calls Session.reactivate, which the tests show signs the user
        // out, and then opens Login.
        HomeCard(onClick = HomeAccountAction(
            loggedIn = loggedIn,
            onSwitchAccount = { Session.reactivate(); onNavigate(Screen.Login) },
            onLogin = { onNavigate(Screen.Login) }
        )) {
            Column(Modifier.weight(1f)) {
                Text(if (loggedIn) Session.accountName() else "未登录", color = IOSColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(timeLeftText(Session.daysLeft(), Session.secondsLeft()), color = IOSColors.textSecondary, fontSize = 13.sp)
            }
            Text(if (loggedIn) "切换账号" else "登录", color = IOSColors.blue, fontSize = 14.sp)
        }

        Spacer(Modifier.height(36.dp))
        // HomeConnectAction picks disconnect, login, activate or connect from connected and
        // loggedIn. The tests show that a signed-out tap reports an error and then lands on Login.
        Button(
            onClick = HomeConnectAction(
                connected = connected, onDisconnect = onDisconnect, loggedIn = loggedIn, onError = onError,
                onLogin = { onNavigate(Screen.Login) }, onActivate = { onNavigate(Screen.Activate) }, onConnect = onConnect
            ),
            modifier = Modifier.size(160.dp),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(containerColor = if (connected) IOSColors.green else IOSColors.blue, contentColor = Color.White)
        ) {
            Text(if (connected) "断开" else "连接", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        Text(if (connected) "已连接" else "未连接", color = if (connected) IOSColors.green else IOSColors.textSecondary, fontSize = 14.sp)
        Spacer(Modifier.height(36.dp))

        HomeCard(onClick = HomeShowNodesAction(showNodes)) {
            Text("节点", color = IOSColors.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text(nodeName, color = IOSColors.textSecondary, fontSize = 15.sp)
        }
        Spacer(Modifier.height(10.dp))
        HomeCard(onClick = HomeShowPayAction(showPay)) {
            Text("购买套餐", color = IOSColors.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text("›", color = IOSColors.textSecondary, fontSize = 15.sp)
        }
        Spacer(Modifier.height(10.dp))
        // Clearing the put-off flag first means a required update found by this check shows its
        // dialog again.
        HomeCard(onClick = { updatePutOff = false; onCheckUpdate() }) {
            Column(Modifier.weight(1f)) {
                Text("版本 ${updateSnap.current}", color = IOSColors.textPrimary, fontSize = 15.sp)
                if (updateSnap.err.isNotBlank()) Text(updateSnap.err, color = IOSColors.red, fontSize = 12.sp)
            }
            Text("检查更新", color = IOSColors.blue, fontSize = 14.sp)
        }
        Spacer(Modifier.height(24.dp))
    }

    if (showNodes.value) {
        // selectNode returns error text or null; errors go to the shared alert, and refresh is
        // bumped either way so the node row re-reads creds.
        NodeSheet(onDismiss = { showNodes.value = false }, onSelect = { id ->
            Session.selectNode(id)?.let(onError)
            refresh++
            showNodes.value = false
        })
    }
    // Bumping refresh on close makes time left re-read after a purchase.
    if (showPay.value) PaySheet(onDismiss = { showPay.value = false; refresh++ }, onError = onError)

    // Unlike AppScreen's gate, this dialog can be put off by dismissing it or by tapping "稍后"; the
    // flag lives only while HomeScreen stays composed.
    if (updateSnap.required && !updatePutOff) {
        AlertDialog(
            onDismissRequest = { updatePutOff = true },
            title = { Text("发现新版本 ${updateSnap.version}") },
            text = { UpdateInfo(updateSnap) },
            confirmButton = {
                Button(onClick = UpdateDialogButtonAction(updateSnap, onInstallUpdate, onDownloadUpdate), content = { UpdateStageLabel(updateSnap)(this) })
            },
            dismissButton = { TextButton(onClick = { updatePutOff = true }) { Text("稍后") } }
        )
    }
}

@Composable
private fun HomeCard(onClick: () -> Unit, content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    // clickable comes before padding, so the whole card, its 16dp inset included, takes taps.
    Row(
        Modifier.fillMaxWidth().background(IOSColors.card, RoundedCornerShape(18.dp)).clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        content = content
    )
}
