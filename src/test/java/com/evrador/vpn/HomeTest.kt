/*
 * Tests Home from a signed-in start. beforeStart registers an account and stays in it before
 * MainActivity starts, and homeRefreshed waits for the background subscription save. The tests
 * cover the account row, connecting through the VPN permission flow to a chosen node, picking a
 * node, starting a payment, and the rejected update manifest. The VPN service is driven by hand
 * with Robolectric, and TunEngine's recorded settings show which server the tunnel got.
 */
package com.evrador.vpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.evrador.vpn.core.EvradorVpnService
import com.evrador.vpn.core.Session
import com.evrador.vpn.core.Updater
import com.evrador.vpn.stubs.Backend
import engine.TunEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** Home, from a signed-in start. */
class HomeTest : AppTestBase() {
    private lateinit var phone: String

    override fun beforeStart() {
        // Runs before MainActivity starts, so Home is the first screen.
        phone = newAccount(stay = true)
    }

    /** Home's refresh from /pay/my saves the record off the main thread: let it land first. */
    @Before
    fun homeRefreshed() {
        compose.waitForIdle()
        Thread.sleep(500)
    }

    @Test
    fun showsAccountAndTimeLeftThenSwitchesAccount() {
        see(phone)
        assertTrue(shows("剩余 2 小时 59 分") || shows("剩余 3 小时 0 分"))
        click("切换账号")
        see("登录并自动激活")
        assertFalse(Session.isLoggedIn())
    }

    @Test
    fun connectsThroughPermissionToChosenNodeAndDisconnects() {
        Session.fetchNodes()
        Session.selectNode("jp1")
        click("连接")
        // No VPN permission yet: MainActivity asks for it, and retries once it comes back.
        val activity = shadowOf(compose.activity)
        val ask = activity.nextStartedActivityForResult
        // With the prepare result cleared, VpnService.prepare returns null on the retry, so
        // connect goes on to start the service.
        ShadowVpnService.setPrepareResult(null)
        activity.receiveResult(ask.intent, Activity.RESULT_OK, null)

        val start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // The started service does not run on its own here; building it from the recorded intent
        // and calling startCommand runs onStartCommand with the credentials extra.
        Robolectric.buildService(EvradorVpnService::class.java, start).create().startCommand(0, 1)
        compose.waitForIdle()
        see("已连接")
        // Server and port come from the cached node "jp1", chosen before connecting, not from the
        // account's own credentials.
        assertEquals("jp1.vpn.example", TunEngine.settings["server"])
        assertEquals("443", TunEngine.settings["port"])

        click("断开")
        see("未连接")
        assertFalse(TunEngine.running)
        assertFalse(EvradorVpnService.isRunning)
    }

    @Test
    fun choosesNodeThatSticks() {
        click("节点")
        waitFor("东京 1")
        click("东京 1")
        // The same name also appears in the sheet, so the assertions after this one check Session
        // and the row.
        waitFor("东京 1")
        assertEquals("jp1", Session.creds()!!.nodeId)
        see("东京 1")
    }

    @Test
    fun buysPlanAndOpensPayUrl() {
        click("购买套餐")
        waitFor("月卡")
        compose.onAllNodesWithText("购买")[0].performClick()
        waitFor("前往支付")
        click("前往支付")
        val open = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The payment URL carries the order number in its "no" parameter, and the stub's order
        // under that number proves the first plan created a "month" order.
        val no = open.data!!.getQueryParameter("no")!!
        assertEquals("month", Backend.orders.getValue(no).plan)
    }

    @Test
    fun versionRowShowsWhyTheManifestIsRejected() {
        click("检查更新")
        // The stub's manifest fails signature checks, so the version row shows the refusal and no
        // update becomes required.
        waitFor("更新清单签名无效，已拒绝安装")
        assertFalse(Updater.required)
    }
}
