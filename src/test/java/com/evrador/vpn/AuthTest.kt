/*
 * Drives the Activate and Login screens through MainActivity against the backend stub, each test
 * starting signed out. Tests type into fields found by placeholder text and correct them with
 * retype, which finds a field by its index from the top. They check both what the screen shows and
 * Session's state. Most tests show one failure message and then the success: link activation, card
 * redemption, registration, password and SMS login, and password reset. The last test sets
 * AppScreen as the content directly to check the required-update gate.
 */
package com.evrador.vpn

import androidx.activity.compose.setContent
import com.evrador.vpn.core.Session
import com.evrador.vpn.core.Updater
import com.evrador.vpn.ui.AppScreen
import com.evrador.vpn.stubs.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Activate / Login screen against the backend stub. */
class AuthTest : AppTestBase() {

    private val uuid = "0b6f1c3e-2a4d-4e5f-8a9b-1c2d3e4f5a6b"

    @Test
    fun startsOnActivate() {
        see("账号激活 · 登录")
        see("激活")
        assertFalse(shows("连接"))
    }

    @Test
    fun activatesWithVlessLinkOrShowsItsError() {
        type("粘贴 vless:// 链接", "vless://$uuid@jp1.vpn.example:443?type=grpc&security=reality&sni=a&pbk=b&sid=c")
        click("激活")
        // This link's transport is grpc, which activation rejects before Session is activated.
        see("✗ 链接传输类型必须是 tcp")
        assertFalse(Session.isActivated())

        // Leading and trailing spaces are typed as well, so the success also shows that activation
        // accepts them.
        retype(0, "  vless://$uuid@jp1.vpn.example:443?type=tcp&security=reality&sni=www.apple.com&pbk=pk&sid=s1 ")
        click("激活")
        see("连接")
        assertTrue(Session.isActivated())
        assertEquals("jp1.vpn.example", Session.creds()!!.address)
        assertTrue(Backend.reports.contains("activate: 激活成功"))
    }

    @Test
    fun redeemsCardToAccount() {
        val phone = newPhone()
        type("输入你的账号（手机号/邮箱）", phone)
        type("输入卡密（如 SH-XXXX-XXXX-XXXX）", "SH-0000-0000-0000")
        click("卡密激活")
        see("✗ 卡密无效或已使用")

        // Index 2 is the third text field on this screen, the card code.
        retype(2, "SH-7K2D-9QWE-3MZP")
        click("卡密激活")
        // Either label passes, because a second may tick between redemption and drawing, turning
        // 30 days into 29 days 23 hours.
        assertTrue(shows("剩余 29 天 23 小时") || shows("剩余 30 天 0 小时"))
        assertEquals(phone, Session.creds()!!.account)
    }

    @Test
    fun sendsSmsCodeAndRegistersWithTrial() {
        val phone = newPhone()
        click("注册新账号")
        type("输入手机号或邮箱", phone)
        click("获取验证码")
        see("✓ 验证码已发送，请查收")

        // Picks a code that differs from the one the stub sent, so the wrong-code path is taken
        // even if the random code is 000000.
        type("输入短信验证码", "000000".takeIf { it != Backend.smsCodes[phone] } ?: "111111")
        type("设置登录密码（6-32位）", "secret1")
        type("再输一遍密码确认", "secret2")
        click("下一步")
        see("✗ 两次输入的密码不一致")
        retype(6, "secret1")
        click("下一步")
        see("✗ 验证码错误或已过期")

        retype(4, Backend.smsCodes.getValue(phone))
        click("下一步")
        see(phone)
        // About three hours of trial, with the same one-second slack as above.
        assertTrue(shows("剩余 2 小时 59 分") || shows("剩余 3 小时 0 分"))
        assertTrue(Session.isLoggedIn())
    }

    @Test
    fun logsInWithPassword() {
        val phone = newAccount()
        type("输入手机号或邮箱", phone)
        type("输入登录密码", "wrong-pw")
        click("登录并自动激活")
        see("✗ 账号或密码错误")

        retype(4, "secret1")
        click("登录并自动激活")
        see(phone)
        assertTrue(Session.isLoggedIn())
    }

    @Test
    fun logsInWithSmsCode() {
        val phone = newAccount()
        click("短信验证码登录")
        type("输入手机号或邮箱", phone)
        click("获取验证码")
        see("✓ 验证码已发送")
        type("输入短信验证码", Backend.smsCodes.getValue(phone))
        click("登录并自动激活")
        see(phone)
    }

    @Test
    fun resetsPasswordThatNextLoginAccepts() {
        val phone = newAccount()
        click("忘记密码？")
        type("输入手机号或邮箱", phone)
        click("获取验证码")
        see("✓ 验证码已发送")
        type("设置新密码（6-32位）", "newpass9")
        type("输入短信验证码", "12345")
        click("重置密码")
        see("✗ 验证码错误或已过期")
        retype(4, Backend.smsCodes.getValue(phone))
        click("重置密码")
        see("连接")

        Session.reactivate()
        // Checked through Session directly: after the reset the old password fails and the new one
        // logs in.
        assertEquals("账号或密码错误", Session.loginByPassword(phone, "secret1"))
        assertNull(Session.loginByPassword(phone, "newpass9"))
    }

    @Test
    fun resetPanelReturnsToLogin() {
        click("忘记密码？")
        see("重置密码")
        click("← 返回登录")
        see("登录并自动激活")
    }

    @Test
    fun checksFieldsBeforeCallingSession() {
        click("短信验证码登录")
        type("输入手机号或邮箱", "12345")
        click("获取验证码")
        see("请输入正确的手机号或邮箱")
        retype(3, newPhone())
        click("登录并自动激活")
        see("请输入短信验证码")
    }

    @Test
    fun activateLaterOpensHome() {
        click("稍后激活")
        see("连接")
        see("未登录")
    }

    @Test
    fun connectWhileSignedOutShowsErrorThenLogin() {
        click("稍后激活")
        click("连接")
        see("请先登录账号，登录后才能连接")
        click("好的")
        assertFalse(shows("请先登录账号，登录后才能连接"))
        see("登录并自动激活")
    }

    @Test
    fun requiredUpdateGatesActivateAndIsOfferedOnHome() {
        var downloads = 0
        val snap = Updater.Snapshot(true, "1.0.2", "修复若干问题", 0, "1.0.1", "idle", 0, "")
        compose.runOnUiThread {
            // Only the download callback does anything, and it counts clicks; "下载更新" is
            // updateStageText's fallback label, so the button clicked below is the download one.
            compose.activity.setContent { AppScreen(false, snap, {}, {}, {}, { downloads++ }, {}, null, {}) }
        }
        see("需要更新到 1.0.2")
        click("下载更新")
        assertEquals(1, downloads)

        click("稍后激活")
        // On Home the gate gives way to HomeScreen's own dialog, which "稍后" hides.
        assertFalse(shows("需要更新到 1.0.2"))
        see("发现新版本 1.0.2")
        click("稍后")
        assertFalse(shows("发现新版本 1.0.2"))
    }
}
