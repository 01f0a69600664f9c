/*
 * Builds the activation and sign-in screen, where a user pastes a vless link, redeems a card code,
 * or registers, logs in or resets a password. ActivateScreen and LoginScreen both render
 * AuthContent on the login tab and pass their completion callback through as onDone. AuthContent
 * keeps every field, message and error flag as a remembered MutableState, reads them through
 * delegated vars for display, and passes the state objects themselves to the handler and action
 * factories. The card stacks three sections (link, card code, and a reg/login/reset panel picked
 * by a tab string), and all of them share one loading flag and one send-code countdown. InputBox,
 * PasswordBox and SendCodeButton are the field and button building blocks, and validAccount is the
 * phone/email check run before codes are sent or forms submitted.
 */
package com.evrador.vpn.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * 激活 / 登录（三合一）：
 *  - 上：粘贴 vless 节点链接激活；
 *  - 下：输卡密 → 激活到用户账号；
 *  - 底：注册/登录 标签（短信验证码 / 密码），可切到重置密码。
 * 成功 → onDone。
 */
@Composable
fun ActivateScreen(onError: (String) -> Unit, onDone: () -> Unit) {
    // 与 login 共用一个 Composable，默认登录标签
    AuthContent(defaultTab = "login", onError = onError, onDone = onDone)
}

/**
 * Does the same as ActivateScreen apart from the callback's name: both open on the login tab, so
 * which one a caller uses changes nothing on screen.
 */
@Composable
fun LoginScreen(onError: (String) -> Unit, onLoggedIn: () -> Unit) {
    // login = 「已有账号」登录标签
    AuthContent(defaultTab = "login", onError = onError, onDone = onLoggedIn)
}

/** 统一认证页（注册/登录/重置 + 卡密激活）；onError 不用（错误内联显示）。 */
@Composable
private fun AuthContent(defaultTab: String, onError: (String) -> Unit, onDone: () -> Unit) {
    // Each value is a remembered MutableState plus a delegated var. The composable reads and
    // writes the var, while the MutableState object is what goes to the handler and action
    // factories below, so both sides work on the same value. remember keeps these across
    // recompositions, but not after AuthContent leaves composition.
    val linkState = remember { mutableStateOf("") }; var link by linkState
    // One loading flag for the whole screen. It goes to the link, card, register, login and reset
    // actions, and each of those five buttons is enabled only while it is false, so setting it
    // from any section disables the buttons in every section.
    val loadingState = remember { mutableStateOf(false) }; var loading by loadingState
    val linkMsgState = remember { mutableStateOf("") }; var linkMsg by linkMsgState
    // Each …MsgErr flag only picks the colour of its matching message: true draws it in
    // IOSColors.red, false in textSecondary.
    val linkMsgErrState = remember { mutableStateOf(false) }; var linkMsgErr by linkMsgErrState

    // 卡密激活态（下半"输卡密 → 激活到用户账号"）
    val cardAccountState = remember { mutableStateOf("") }; var cardAccount by cardAccountState
    val cardCodeState = remember { mutableStateOf("") }; var cardCode by cardCodeState
    // cardMsg starts blank, and a blank message hides both its text and the spacer above it, so
    // the card section shows no message line until one is written.
    val cardMsgState = remember { mutableStateOf("") }; var cardMsg by cardMsgState
    val cardMsgErrState = remember { mutableStateOf(false) }; var cardMsgErr by cardMsgErrState

    // 注册/登录 标签："reg" 注册新账号 | "login" 登录已有账号 | "reset" 短信验证重置密码
    val tabState = remember { mutableStateOf(defaultTab) }; var tab by tabState

    // 注册子面板态
    val regAccountState = remember { mutableStateOf("") }; var regAccount by regAccountState
    val regCodeState = remember { mutableStateOf("") }; var regCode by regCodeState
    // This starts non-empty, so the trial hint shows before any action. A submit replaces it with
    // its result.
    val regMsgState = remember { mutableStateOf("注册后即可自动开通，免费试用 3 小时") }; var regMsg by regMsgState
    val regMsgErrState = remember { mutableStateOf(false) }; var regMsgErr by regMsgErrState
    val regPwdState = remember { mutableStateOf("") }; var regPwd by regPwdState  // 注册时设的登录密码（6-32 位）
    val regPwd2State = remember { mutableStateOf("") }; var regPwd2 by regPwd2State
    // 登录子面板态（login）：密码/短信 两种方式
    val loginAccountState = remember { mutableStateOf("") }; var loginAccount by loginAccountState
    val loginBySmsState = remember { mutableStateOf(false) }; var loginBySms by loginBySmsState  // 密码登录时可切短信登录
    // loginPwd and loginCode are both kept while the mode is toggled, so switching modes and back
    // brings back what was typed; on submit only the value for the current mode is checked.
    val loginPwdState = remember { mutableStateOf("") }; var loginPwd by loginPwdState
    val loginCodeState = remember { mutableStateOf("") }; var loginCode by loginCodeState  // 短信验证码
    val loginMsgState = remember { mutableStateOf("") }; var loginMsg by loginMsgState
    val loginMsgErrState = remember { mutableStateOf(false) }; var loginMsgErr by loginMsgErrState
    // 重置密码子面板态（reset）
    val resetAccountState = remember { mutableStateOf("") }; var resetAccount by resetAccountState
    val resetCodeState = remember { mutableStateOf("") }; var resetCode by resetCodeState
    val resetMsgState = remember { mutableStateOf("") }; var resetMsg by resetMsgState
    val resetMsgErrState = remember { mutableStateOf(false) }; var resetMsgErr by resetMsgErrState
    // Reset takes the new password once, with no confirmation field as registration has; its 6-32
    // length is checked by the reset button's handler before the action runs.
    val resetPwdState = remember { mutableStateOf("") }; var resetPwd by resetPwdState

    // 发送验证码倒计时：>0 期间禁用"获取验证码"并显示剩余秒，结束恢复
    var countdown by remember { mutableStateOf(0) }
    // Keyed on countdown, so every change restarts the effect. From 60, the loop waits one second
    // and sets 59, which cancels this run and launches a new one for the next step; the count
    // reaches 0 after about 60 seconds and the loop then ends. Setting countdown to a positive
    // value again starts it over.
    LaunchedEffect(countdown) {
        while (countdown > 0) { delay(1000); countdown -= 1 }
    }
    // SendCodeButton calls this with 60, and the new value of countdown restarts the
    // LaunchedEffect above.
    val startCountdown: (Int) -> Unit = { sec -> countdown = sec }

    Box(
        modifier = Modifier.fillMaxSize().background(IOSColors.bg),
        contentAlignment = Alignment.TopStart  // 内容自顶排
    ) {
        // verticalScroll lets the column grow past the screen height. The card alone holds three
        // sections, so on short screens the lower fields and the 稍后激活 button are reached by
        // scrolling.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // —— 头部：标题 ——
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 22.dp, bottom = 6.dp),
                horizontalAlignment = Alignment.Start  // 左对齐
            ) {
                Text("生蚝网络", color = IOSColors.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Text("账号激活 · 登录", color = IOSColors.textSecondary, fontSize = 13.sp)
            }

            // —— 说明 / 表单 ——
            Spacer(modifier = Modifier.height(10.dp))
            // Static guide text; each \n puts one activation route on its own line, and lineHeight
            // 21.sp spaces them apart.
            Text(
                "首次使用需要激活。\n有专属 vless 链接？粘贴到下面激活；\n或输入卡密（号主发的一次性卡密）激活到你的账号；\n还没有账号？注册账号即可免费试用 3 小时。",
                modifier = Modifier.fillMaxWidth(),
                color = IOSColors.textSecondary, fontSize = 13.sp, lineHeight = 21.sp
            )

            Spacer(Modifier.height(12.dp))

            // 三合一卡片：订阅链接 / 卡密 / 注册·登录
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = IOSColors.card),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
            ) {
                // The link field above is multi-line (minLines 3, maxLines 5) rather than
                // single-line like InputBox, so a long pasted URI wraps and stays visible instead
                // of scrolling sideways.
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // 上：粘贴 vless 订阅链接
                    OutlinedTextField(
                        value = link, onValueChange = LinkInputHandler(linkState),
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
                        placeholder = { Text("粘贴 vless:// 链接", color = IOSColors.textTertiary, fontSize = 13.sp) },
                        maxLines = 5,
                        minLines = 3,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = IOSColors.textPrimary, unfocusedTextColor = IOSColors.textPrimary,
                            focusedContainerColor = Color.White, unfocusedContainerColor = IOSColors.bg,
                            cursorColor = IOSColors.blue, focusedBorderColor = IOSColors.blue,
                            unfocusedBorderColor = Color.Transparent
                        )
                    )

                    Spacer(Modifier.height(14.dp))

                    // The button stays disabled until the link has non-blank text. The action trims
                    // the link before activating it.
                    Button(
                        onClick = LinkActivateAction(linkState, linkMsgState, linkMsgErrState, loadingState, onDone),
                        modifier = Modifier.fillMaxWidth().height(46.dp),
                        enabled = !loading && link.isNotBlank(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = IOSColors.blue, contentColor = Color.White,
                            disabledContainerColor = IOSColors.blue.copy(alpha = 0.4f)
                        ),
                        content = { ActivateButtonText(loadingState)(this) }
                    )

                    // Shown only while linkMsg is non-blank. The card, register, login and reset
                    // sections repeat this message-plus-colour pattern with their own state pair.
                    if (linkMsg.isNotBlank()) {
                        Spacer(Modifier.height(12.dp))
                        Text(linkMsg, modifier = Modifier.fillMaxWidth(), color = if (linkMsgErr) IOSColors.red else IOSColors.textSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
                    }

                    Spacer(Modifier.height(18.dp))
                    // 分区分隔线
                    Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        // The two Dividers each take weight(1f) and split the width the label
                        // leaves, so the label sits centred with a line of equal length on each
                        // side.
                        Divider(modifier = Modifier.weight(1f), color = IOSColors.card)
                        Text(" 或 卡密激活 ", color = IOSColors.textSecondary, fontSize = 12.sp)
                        Divider(modifier = Modifier.weight(1f), color = IOSColors.card)
                    }
                    Spacer(Modifier.height(12.dp))

                    // 下：卡密激活（账号 + 卡密）→ 激活到用户账号
                    InputBox(placeholder = "输入你的账号（手机号/邮箱）", value = cardAccount, onChange = CardAccountChange(cardAccountState))
                    Spacer(Modifier.height(10.dp))
                    // The SH-XXXX pattern in the placeholder is only a hint; the field accepts any
                    // text.
                    InputBox(placeholder = "输入卡密（如 SH-XXXX-XXXX-XXXX）", value = cardCode, onChange = CardCodeChange(cardCodeState))
                    Spacer(Modifier.height(12.dp))

                    // Both fields must be non-blank to enable the button. On click the action
                    // checks the account with validAccount and the card code for non-blank.
                    Button(
                        onClick = RedeemCardAction(onDone, cardAccountState, cardMsgState, cardMsgErrState, cardCodeState, loadingState),
                        modifier = Modifier.fillMaxWidth().height(46.dp),
                        enabled = !loading && cardAccount.isNotBlank() && cardCode.isNotBlank(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = IOSColors.blue, contentColor = Color.White,
                            disabledContainerColor = IOSColors.blue.copy(alpha = 0.4f)
                        ),
                        content = { CardRedeemButtonText(loadingState)(this) }
                    )

                    // Same show-when-non-blank rule as the link message, driven by cardMsg and
                    // cardMsgErr.
                    if (cardMsg.isNotBlank()) {
                        Spacer(Modifier.height(12.dp))
                        Text(cardMsg, modifier = Modifier.fillMaxWidth(), color = if (cardMsgErr) IOSColors.red else IOSColors.textSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
                    }

                    Spacer(Modifier.height(18.dp))
                    Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        Divider(modifier = Modifier.weight(1f), color = IOSColors.card)
                        Text(" 或 手机号注册 / 登录 ", color = IOSColors.textSecondary, fontSize = 12.sp)
                        Divider(modifier = Modifier.weight(1f), color = IOSColors.card)
                    }

                    // 注册 / 登录 标签切换
                    Spacer(Modifier.height(12.dp))
                    // The 3.dp padding insets the segments inside the fill-coloured track, and the
                    // selected one gets a card-coloured 8.dp rounded background, giving a two-part
                    // switch.
                    Row(
                        modifier = Modifier.fillMaxWidth().background(IOSColors.fill, RoundedCornerShape(10.dp)).padding(3.dp),
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
                    ) {
                        // Only reg and login appear as segments. When tab is "reset", neither key
                        // matches, so both segments draw as unselected while the reset panel
                        // shows. Each Box has weight(1f), so the two split the row evenly.
                        listOf("reg" to "注册新账号", "login" to "登录已有账号").forEach { (k, label) ->
                            val active = tab == k
                            Box(
                                modifier = Modifier.weight(1f)
                                    .background(if (active) IOSColors.card else Color.Transparent, RoundedCornerShape(8.dp))
                                    .clickable(onClick = TabSelectHandler(k, tabState)).padding(vertical = 8.dp),
                                contentAlignment = Alignment.Center
                            ) { Text(label, color = if (active) IOSColors.textPrimary else IOSColors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
                        }
                    }

                    Spacer(Modifier.height(10.dp))
                    // The three panels are separate ifs on the same tab string, so at most one is
                    // drawn. Their values live in AuthContent, so switching tabs and back keeps
                    // what was typed.
                    if (tab == "reg") {
                        // 注册新号
                        InputBox(placeholder = "输入手机号或邮箱", value = regAccount, onChange = RegAccountInputHandler(regAccountState))
                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // maxLen = 6 makes InputBox cut the value to six characters, so a
                            // pasted 8-character string keeps only its first six.
                            InputBox(placeholder = "输入短信验证码", value = regCode, modifier = Modifier.weight(1f), maxLen = 6, onChange = RegCodeInputHandler(regCodeState))
                            Spacer(Modifier.width(8.dp))
                            // All three SendCodeButtons share the one countdown, so a wait started
                            // from the register panel also keeps the login-SMS and reset send
                            // buttons disabled for the same seconds.
                            SendCodeButton(countdown = countdown, startCountdown = startCountdown, onSend = {
                                if (validAccount(regAccount.trim())) {
                                    // onSend returns true right after invoking the action and
                                    // reads no result from it, so the 60-second wait starts
                                    // whenever the account passes validAccount.
                                    RegSendCodeAction(regAccountState, regMsgState, regMsgErrState)()
                                    true
                                } else {
                                    // For an invalid account the error goes into regMsg, replacing
                                    // the trial hint, and returning false keeps SendCodeButton
                                    // from starting the countdown.
                                    regMsgErr = true
                                    regMsg = "请输入正确的手机号或邮箱"
                                    false
                                }
                            })
                        }
                        Spacer(Modifier.height(10.dp))
                        // 设登录密码：之后可用密码登录
                        PasswordBox(placeholder = "设置登录密码（6-32位）", value = regPwd, onChange = RegPwdInputHandler(regPwdState))
                        Spacer(Modifier.height(10.dp))
                        PasswordBox(placeholder = "再输一遍密码确认", value = regPwd2, onChange = RegPwd2InputHandler(regPwd2State))
                        Spacer(Modifier.height(10.dp))
                        // The action checks the account, the code, the 6-32 length and the match, in
                        // that order, before it registers.
                        OutlinedButton(
                            onClick = RegSubmitAction(regAccountState, regCodeState, regPwdState, regPwd2State, regMsgState, regMsgErrState, loadingState, onDone),
                            modifier = Modifier.fillMaxWidth().height(40.dp),
                            enabled = !loading,
                            shape = RoundedCornerShape(12.dp),
                            border = BorderStroke(1.dp, IOSColors.blue),
                        ) {
                            // This label is fixed text and does not change with loadingState,
                            // unlike the login button's content.
                            Text("下一步")
                        }
                        if (regMsg.isNotBlank()) { Spacer(Modifier.height(8.dp))
                            Text(regMsg, modifier = Modifier.fillMaxWidth(), color = if (regMsgErr) IOSColors.red else IOSColors.textSecondary, fontSize = 12.sp, textAlign = TextAlign.Center) }
                    }

                    if (tab == "login") {
                        // 登录已有账号（密码 / 短信，二选一）
                        InputBox(placeholder = "输入手机号或邮箱", value = loginAccount, onChange = LoginAccountInputHandler(loginAccountState))
                        Spacer(Modifier.height(10.dp))
                        // Exactly one credential field is shown: the masked password box by
                        // default, or the code box with its send button when loginBySms is true.
                        if (!loginBySms) {
                            PasswordBox(placeholder = "输入登录密码", value = loginPwd, onChange = LoginPwdInputHandler(loginPwdState))
                        } else {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                InputBox(placeholder = "输入短信验证码", value = loginCode, modifier = Modifier.weight(1f), maxLen = 6, onChange = LoginCodeInputHandler(loginCodeState))
                                Spacer(Modifier.width(8.dp))
                                SendCodeButton(countdown = countdown, startCountdown = startCountdown, onSend = {
                                    if (validAccount(loginAccount.trim())) {
                                        // Same pattern as registration, but it reads loginAccount
                                        // and writes any error to the login message pair.
                                        LoginSendCodeAction(loginAccountState, loginMsgState, loginMsgErrState)()
                                        true
                                    } else {
                                        loginMsgErr = true
                                        loginMsg = "请输入正确的手机号或邮箱"
                                        false
                                    }
                                })
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        OutlinedButton(
                            onClick = {
                                when {
                                    !validAccount(loginAccount.trim()) -> { loginMsgErr = true; loginMsg = "请输入正确的手机号或邮箱" }
                                    // In SMS mode a blank code stops here even if a password was
                                    // typed earlier; the password branch below is never reached.
                                    loginBySms && loginCode.isBlank() -> { loginMsgErr = true; loginMsg = "请输入短信验证码" }
                                    // The password is only checked for being blank here, not for
                                    // the 6-32 length that the register and reset forms use.
                                    !loginBySms && loginPwd.isBlank() -> { loginMsgErr = true; loginMsg = "请输入登录密码" }
                                    else -> LoginSubmitAction(loginBySmsState, loginAccountState, loginCodeState, loginPwdState, loginMsgState, loginMsgErrState, loadingState, onDone)()
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(40.dp),
                            enabled = !loading,
                            shape = RoundedCornerShape(12.dp),
                            border = BorderStroke(1.dp, IOSColors.blue),
                            content = { AuthOutlinedButtonText(loadingState)(this) }
                        )
                        if (loginMsg.isNotBlank()) { Spacer(Modifier.height(8.dp))
                            Text(loginMsg, modifier = Modifier.fillMaxWidth(), color = if (loginMsgErr) IOSColors.red else IOSColors.textSecondary, fontSize = 12.sp, textAlign = TextAlign.Center) }
                        Spacer(Modifier.height(10.dp))
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                            // 切换 密码 / 短信 登录方式
                            Text(if (loginBySms) "密码登录" else "短信验证码登录", color = IOSColors.blue, fontSize = 12.sp, modifier = Modifier.clickable(onClick = ToggleLoginBySmsAction(loginBySmsState)))
                            Spacer(Modifier.width(20.dp))
                            // The segment row has no reset entry. This link passes tabState to
                            // ResetTabAction, and the reset panel's back link passes it to
                            // LoginTabAction.
                            Text("忘记密码？", color = IOSColors.blue, fontSize = 12.sp, modifier = Modifier.clickable(onClick = ResetTabAction(tabState)))
                        }
                    }

                    if (tab == "reset") {
                        // 重置登录密码（短信验证码 + 新密码）
                        InputBox(placeholder = "输入手机号或邮箱", value = resetAccount, onChange = ResetAccountChange(resetAccountState))
                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            InputBox(placeholder = "输入短信验证码", value = resetCode, modifier = Modifier.weight(1f), maxLen = 6, onChange = ResetCodeChange(resetCodeState))
                            Spacer(Modifier.width(8.dp))
                            // Same validate-then-send pattern as the other two panels, writing
                            // errors to the reset message pair.
                            SendCodeButton(countdown = countdown, startCountdown = startCountdown, onSend = {
                                if (validAccount(resetAccount.trim())) {
                                    SendSmsAction(resetAccountState, resetMsgState, resetMsgErrState)()
                                    true
                                } else {
                                    resetMsgErr = true
                                    resetMsg = "请输入正确的手机号或邮箱"
                                    false
                                }
                            })
                        }
                        Spacer(Modifier.height(10.dp))
                        PasswordBox(placeholder = "设置新密码（6-32位）", value = resetPwd, onChange = ResetPwdChange(resetPwdState))
                        Spacer(Modifier.height(10.dp))
                        OutlinedButton(
                            onClick = {
                                when {
                                    // The checks run in order and stop at the first failure:
                                    // account, then a non-blank code, then password length. The
                                    // code is only checked for blankness, though InputBox already
                                    // caps it at six characters.
                                    !validAccount(resetAccount.trim()) -> { resetMsgErr = true; resetMsg = "请输入正确的手机号或邮箱" }
                                    resetCode.isBlank() -> { resetMsgErr = true; resetMsg = "请输入短信验证码" }
                                    // length counts the raw, untrimmed value, so spaces count too.
                                    // 5 characters fails, 6 and 32 pass, 33 fails.
                                    resetPwd.length !in 6..32 -> { resetMsgErr = true; resetMsg = "密码需 6-32 位" }
                                    else -> ResetPasswordAction(onDone, loadingState, resetMsgErrState, resetAccountState, resetCodeState, resetPwdState, resetMsgState)()
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(40.dp),
                            enabled = !loading,
                            shape = RoundedCornerShape(12.dp),
                            border = BorderStroke(1.dp, IOSColors.blue),
                        ) {
                            Text("重置密码")
                        }
                        if (resetMsg.isNotBlank()) { Spacer(Modifier.height(8.dp))
                            Text(resetMsg, modifier = Modifier.fillMaxWidth(), color = if (resetMsgErr) IOSColors.red else IOSColors.textSecondary, fontSize = 12.sp, textAlign = TextAlign.Center) }
                        Spacer(Modifier.height(10.dp))
                        // align(CenterHorizontally) overrides the card column's Start alignment
                        // for this one link only.
                        Text("← 返回登录", color = IOSColors.blue, fontSize = 12.sp,
                            modifier = Modifier.align(Alignment.CenterHorizontally).clickable(onClick = LoginTabAction(tabState)))
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            // Calls onDone directly with no activation. onDone takes no arguments, so the caller
            // gets the same call here as after a successful action.
            TextButton(onClick = onDone) { Text("稍后激活", color = IOSColors.textSecondary, fontSize = 13.sp) }
            Spacer(Modifier.height(24.dp))
        }
    }
}

// ================== 输入框 ==================

/** 手机号/邮箱格式校验。 */
internal fun validAccount(s: String) =
    s.matches(Regex("^1[3-9]\\d{9}$")) || s.matches(Regex("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$"))

/**
 * A single-line field for accounts, card codes and verification codes. A maxLen of 0 means no
 * limit; any positive value trims each new value with take before onChange sees it. The caller's
 * modifier comes first, so a weight given inside a Row decides the width before fillMaxWidth fills
 * it.
 */
@Composable
private fun InputBox(
    placeholder: String,
    value: String,
    modifier: Modifier = Modifier,
    maxLen: Int = 0,
    onChange: (String) -> Unit
) {
    // defaultMinSize keeps the field at least 48.dp tall. When unfocused, the border is
    // transparent over the bg-coloured container; on focus the container turns white with a blue
    // border.
    OutlinedTextField(
        value = value,
        onValueChange = { v -> onChange(if (maxLen > 0) v.take(maxLen) else v) },
        modifier = modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp),
        textStyle = TextStyle(fontSize = 15.sp, lineHeight = 20.sp),
        placeholder = { Text(placeholder, color = IOSColors.textTertiary, fontSize = 14.sp) },
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = IOSColors.textPrimary, unfocusedTextColor = IOSColors.textPrimary,
            focusedContainerColor = Color.White, unfocusedContainerColor = IOSColors.bg,
            cursorColor = IOSColors.blue, focusedBorderColor = IOSColors.blue,
            unfocusedBorderColor = Color.Transparent
        ),
        singleLine = true
    )
}

/** 密码框：同 InputBox，掩码显示。 */
@Composable
private fun PasswordBox(placeholder: String, value: String, onChange: (String) -> Unit) {
    // PasswordVisualTransformation only changes how the text is drawn, while value and onChange
    // carry the plain text. There is no maxLen and no caller modifier, so every password box spans
    // the full width without a length cap.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp),
        textStyle = TextStyle(fontSize = 15.sp, lineHeight = 20.sp),
        placeholder = { Text(placeholder, color = IOSColors.textTertiary, fontSize = 14.sp) },
        visualTransformation = PasswordVisualTransformation(),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = IOSColors.textPrimary, unfocusedTextColor = IOSColors.textPrimary,
            focusedContainerColor = Color.White, unfocusedContainerColor = IOSColors.bg,
            cursorColor = IOSColors.blue, focusedBorderColor = IOSColors.blue,
            unfocusedBorderColor = Color.Transparent
        ),
        singleLine = true
    )
}

/**
 * "获取验证码" 按钮。countdown>0 期间禁用并显示剩余秒；
 * 点击时先 onSend，请求了验证码 (返回 true) 才 startCountdown(60) 开始读秒。
 */
@Composable
private fun SendCodeButton(countdown: Int, startCountdown: (Int) -> Unit, onSend: () -> Boolean) {
    // counting drives both the disabled state and the label: at countdown 45 the button reads "45s
    // 后重发", and at 0 it is enabled again and reads 获取验证码.
    val counting = countdown > 0
    // onSend runs first and startCountdown(60) runs only when it requested a code. A click with an
    // invalid account shows the error message and starts no wait.
    OutlinedButton(
        onClick = { if (onSend()) startCountdown(60) },
        modifier = Modifier.width(110.dp).height(40.dp),
        enabled = !counting,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, IOSColors.blue),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
    ) {
        // Only the text changes; the button keeps its fixed 110.dp width, so the code field beside
        // it does not shift as the seconds count down.
        Text(
            text = if (counting) "${countdown}s 后重发" else "获取验证码",
            color = IOSColors.blue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}
