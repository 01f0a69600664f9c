/*
 * Calls Session, ApiClient, Updater and VpnManager directly against the backend stub, with no
 * activity, starting each test signed out. The tests check that calls work without a screen and
 * that failures carry the server's text, either returned or inside an ApiException. They also
 * check that a node chosen during a slow subscription refresh survives it. The rest cover the
 * rules for cards, vless links, incomplete credentials and version comparison.
 */
package com.evrador.vpn

import com.evrador.vpn.core.Session
import com.evrador.vpn.core.Updater
import com.evrador.vpn.core.VpnManager
import com.evrador.vpn.net.Credentials
import com.evrador.vpn.net.ApiClient
import com.evrador.vpn.net.ApiException
import com.evrador.vpn.stubs.Backend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Session and ApiClient without a screen, and the rules the screens rest on. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * A random number for each test instance, so registrations rarely meet an account another test
     * made.
     */
    private val phone = "13" + (100000000..999999999).random()

    @Before
    fun start() {
        Backend.start()
        Session.reactivate()
    }

    private fun register() {
        Session.sendSms(phone)
        Session.register(phone, Backend.smsCodes.getValue(phone), "secret1")
    }

    @Test
    fun callsWithNoScreen() {
        register()
        // createOrder is a suspend call returning a Result; runBlocking waits for it.
        val order = runBlocking { Session.createOrder("year", "Gateway_alipay") }.getOrThrow()
        val paid = Session.payQuery(order.orderNo)!!
        assertFalse(paid.getBoolean("paid"))
        assertEquals("none", Session.customNodeState()!!.getString("state"))
        assertEquals("pending", Session.customNodeApply("东京专线")!!.getString("state"))
        assertEquals("pending", Session.customNodeState()!!.getString("state"))
        assertEquals(phone, Session.subscribeInfo()!!.getString("account"))

        val api = ApiClient()
        Session.sendSms(phone)
        assertTrue(api.verifySms(phone, Backend.smsCodes.getValue(phone)).getBoolean("ok"))
        assertTrue(api.apply(phone, "secret1").getString("link").startsWith("vless://"))
        api.report("test", "detail")
        assertTrue(Backend.reports.contains("test: detail"))
    }

    @Test
    fun errorsCarryTheServersText() {
        assertEquals("验证码错误或已过期", Session.loginBySms(phone, "000000"))
        assertEquals("卡密无效或已使用", Session.redeemCard(phone, "SH-NONE"))
        assertTrue(Session.payPlans().map { it.id }.containsAll(listOf("month", "season", "year")))
        assertEquals("尚未登录", runBlocking { Session.createOrder("month", "x") }.exceptionOrNull()!!.message)
        // Signed out, fetchNodes gives an empty list rather than an error.
        assertTrue(Session.fetchNodes().isEmpty())
        try {
            Session.register(phone, "000000", "secret1")
            fail()
        } catch (e: ApiException) {
            assertEquals("验证码错误或已过期", e.message)
        }
    }

    @Test
    fun refreshKeepsANodeChosenWhileItWaits() {
        register()
        Backend.payMyDelayMs = 600
        try {
            // The stub holds /pay/my for 600 ms and the node is chosen 200 ms in. The check after
            // join shows the refresh's save kept nodeId "jp1".
            val refresh = Thread { Session.subscribeInfo() }.apply { start() }
            Thread.sleep(200)
            assertNull(Session.selectNode("jp1"))
            refresh.join()
        } finally {
            Backend.payMyDelayMs = 0
        }
        assertEquals("jp1", Session.creds()!!.nodeId)
    }

    @Test
    fun cardIsUsedOnceAndExtendsTheAccount() {
        register()
        assertNull(Session.redeemCard(phone, "SH-1PGH-5YUJ-2KSD"))
        // A 90-day card on a fresh trial account reports exactly 90 days.
        assertEquals(90, Session.daysLeft())
        assertEquals("卡密无效或已使用", Session.redeemCard(phone, "SH-1PGH-5YUJ-2KSD"))
    }

    @Test
    fun parseLinkRules() {
        val api = ApiClient()
        val ok = "vless://0b6f1c3e-2a4d-4e5f-8a9b-1c2d3e4f5a6b@h.example?type=tcp&security=reality&sni=s&pbk=p&sid=i"
        // A link without a port gets 8443, and the flow defaults to "xtls-rprx-vision".
        assertEquals(8443, api.parseLink(ok).port)
        assertEquals("xtls-rprx-vision", api.parseLink(ok).flow)
        for ((link, err) in listOf(
            ok.replace("vless", "vmess") to "不是有效的 vless 链接",
            ok.replace("0b6f1c3e-", "x") to "链接里的 UUID 不合法",
            ok.replace("reality", "tls") to "只支持 Reality 节点",
            ok.replace("&sid=i", "") to "链接缺少参数 sid",
        )) {
            try {
                api.parseLink(link); fail(link)
            } catch (e: ApiException) {
                assertEquals(err, e.message)
            }
        }
    }

    @Test
    fun refusalsAndVersionOrder() {
        assertEquals("尚未激活", Session.selectNode("jp1"))
        // Credentials with only uuid and pbk are not isValid, so connect refuses before asking for
        // the VPN permission.
        assertEquals("凭据不完整，请重新激活", VpnManager.connect(Credentials(uuid = "u", pbk = "p")))
        // 1.1 is greater than 1.0.9, equal versions are not greater, and a non-numeric part makes
        // the result false.
        assertTrue(Updater.verGt("1.1", "1.0.9"))
        assertFalse(Updater.verGt("1.0.1", "1.0.1"))
        assertFalse(Updater.verGt("1.x", "1.0"))
    }
}
