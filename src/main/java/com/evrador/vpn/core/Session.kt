/*
 * Runs the account and connection-config lifecycle. Each operation calls ApiClient, then merges
 * the reply into the single Credentials record held by CredStore, so every later read sees the
 * update. Most methods make the network call on the caller's thread and turn failures into a
 * returned message (null meaning success) or a null or empty result; only createOrder moves to its
 * own single-thread executor. Login and reset replies may carry a link, which goes through
 * activate first so that a record exists before the token and counters are copied onto it.
 * Changing node restarts a running connection through VpnManager.
 */
package com.evrador.vpn.core

import android.content.Context

import com.evrador.vpn.App
import com.evrador.vpn.net.ApiClient
import com.evrador.vpn.net.ApiException
import com.evrador.vpn.net.Credentials
import com.evrador.vpn.net.NodeItem
import com.evrador.vpn.net.Plan

import java.util.concurrent.Executors

import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

import org.json.JSONObject

object Session {

    private val api = ApiClient()
    /**
     * Built on first access, so App.instance must be set by then.
     */
    internal val store by lazy { CredStore(App.instance) }
    private val io = Executors.newSingleThreadExecutor()

    val appCtx: Context get() = App.instance.applicationContext

    data class Order(val orderNo: String, val payUrl: String)

    fun creds(): Credentials? = store.load()
    fun isActivated(): Boolean = store.isActivated()
    fun isLoggedIn(): Boolean = store.hasToken()
    fun accountName(): String = creds()?.account ?: ""
    fun daysLeft(): Int? = creds()?.daysLeft
    fun secondsLeft(): Long? = creds()?.secondsLeft

    fun subscribeInfo(): JSONObject? {
        val c = store.load() ?: return null
        if (c.token.isBlank()) return null
        return try {
            val r = api.payMy(c.token)
            // isNull is checked first because optInt gives 0 for a missing or JSON-null field;
            // this way such a field is stored as null instead of 0.
            val days = if (r.isNull("days_left")) null else r.optInt("days_left")
            val secs = if (r.isNull("seconds_left")) null else r.optLong("seconds_left")
            // Writes the refreshed counters into the record as stored now, so what was saved
            // during the request is kept; the raw response is returned to the caller.
            store.load()?.let { store.save(it.copy(daysLeft = days, secondsLeft = secs)) }
            r
        } catch (e: Exception) {
            null
        }
    }

    fun activate(link: String): String? {
        val parsed = try {
            api.parseLink(link)
        } catch (e: ApiException) {
            return e.message
        }

        // The link supplies the connection parameters, while account, token, counters, expiry,
        // node choice and custom come from any existing record, so importing a link again keeps
        // the login and the selected node.
        val existing = store.load()
        val merged = if (existing != null) {
            parsed.copy(
                account = existing.account,
                token = existing.token,
                daysLeft = existing.daysLeft,
                secondsLeft = existing.secondsLeft,
                expireTs = existing.expireTs,
                nodeId = existing.nodeId,
                node = existing.node,
                custom = existing.custom
            )
        } else parsed
        store.save(merged)
        store.setActivated(true)
        // The report is sent only after the record and flag are saved; a link that fails to parse
        // returns before anything is stored.
        api.report("activate", "激活成功")
        return null
    }

    /**
     * The connection is stopped while the record still exists; afterwards only the record and flag
     * are removed, and the saved node list stays.
     */
    fun reactivate() {
        if (VpnManager.isRunning()) {
            VpnManager.disconnect()
        }
        store.clear()
        store.setActivated(false)
    }

    fun loginByPassword(account: String, password: String): String? {
        val r = try {
            api.loginByPassword(account, password)
        } catch (e: ApiException) {
            return e.message
        }
        return applySession(account, r)
    }

    fun loginBySms(account: String, code: String): String? {
        val r = try {
            api.loginBySms(account, code)
        } catch (e: ApiException) {
            return e.message
        }
        return applySession(account, r)
    }

    fun redeemCard(account: String, card: String): String? {
        val r = try {
            api.redeem(account, card)
        } catch (e: ApiException) {
            return e.message
        }
        val link = r.optString("link")
        if (link.isNotBlank()) {
            // If the import fails, this returns early and the account and counters below are not
            // written; with no link, they are written only when a record already exists.
            val err = activate(link)
            if (err != null) return "激活成功但导入失败: $err"
        }

        val existing = store.load()
        if (existing != null) {
            store.save(
                existing.copy(
                    account = account,
                    daysLeft = if (r.isNull("days_left")) existing.daysLeft else r.optInt("days_left"),
                    secondsLeft = if (r.isNull("seconds_left")) existing.secondsLeft else r.optLong("seconds_left")
                )
            )
        }
        api.report("redeem", "卡密激活成功")
        return null
    }

    /**
     * Unlike the other account calls, an ApiException from register reaches the caller, and an
     * activate error is ignored; the token is written only if a record exists to copy it onto.
     */
    fun register(phone: String, code: String, password: String): JSONObject {
        val r = api.register(phone, code, password)
        val link = r.optString("link")
        if (link.isNotBlank()) activate(link)
        val token = r.optString("token")
        if (token.isNotBlank()) {
            val existing = store.load()
            if (existing != null) {
                store.save(
                    existing.copy(
                        account = phone,
                        token = token,
                        daysLeft = if (r.isNull("days_left")) null else r.optInt("days_left"),
                        secondsLeft = if (r.isNull("seconds_left")) null else r.optLong("seconds_left")
                    )
                )
            }
        }
        return r
    }

    fun sendSms(phone: String): String? {
        return try {
            api.sendSms(phone)
            null
        } catch (e: ApiException) {
            e.message
        }
    }

    fun resetPassword(account: String, code: String, newPwd: String): String? {
        val r = try {
            api.resetPassword(account, code, newPwd)
        } catch (e: ApiException) {
            return e.message
        }
        return applySession(account, r)
    }

    /**
     * Example: a reply with a link and a token but no days_left stores the token with daysLeft
     * null. A reply with only a token and no stored record returns the read-failure text. A
     * missing expire_ts keeps the stored expiry.
     */
    private fun applySession(account: String, r: JSONObject): String? {
        val link = r.optString("link")
        val token = r.optString("token")
        if (link.isNotBlank()) {
            val err = activate(link)
            if (err != null) return "登录成功但激活失败: $err"
        }
        if (token.isNotBlank()) {
            val existing = store.load() ?: return "凭据读取失败"
            store.save(
                existing.copy(
                    account = account,
                    token = token,
                    daysLeft = if (r.isNull("days_left")) null else r.optInt("days_left"),
                    secondsLeft = if (r.isNull("seconds_left")) null else r.optLong("seconds_left"),
                    expireTs = r.optLong("expire_ts", existing.expireTs)
                )
            )
        }
        return null
    }

    fun fetchNodes(): List<NodeItem> {
        val c = store.load() ?: return emptyList()
        if (c.uuid.isBlank()) return emptyList()
        return try {
            val r = api.nodes(c.uuid, c.token)
            // A reply without a nodes array returns the cached list and leaves it as it is; any
            // exception, including one malformed element, also falls back to the cache.
            val arr = r.optJSONArray("nodes") ?: return store.loadNodes()
            val nodes = (0 until arr.length()).map { NodeItem.fromJson(arr.getJSONObject(it)) }
            store.saveNodes(nodes)
            nodes
        } catch (e: Exception) {
            store.loadNodes()
        }
    }

    /**
     * The connection is stopped before the record changes, so the reconnect uses the new nodeId
     * with node reset to main; whatever connect returns is passed back as the result.
     */
    fun selectNode(nodeId: String): String? {
        val c = store.load() ?: return "尚未激活"
        val wasRunning = VpnManager.isRunning()
        if (wasRunning) VpnManager.disconnect()

        store.save(c.copy(nodeId = nodeId, node = "main"))
        return if (wasRunning) {
            VpnManager.connect(store.load()!!)
        } else null
    }

    fun payPlans(): List<Plan> {
        return try {
            val r = api.payPlans()
            val arr = r.optJSONArray("plans") ?: return emptyList()
            (0 until arr.length()).map { Plan.fromJson(arr.getJSONObject(it)) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun payCreate(plan: String, channel: String): JSONObject? {
        val c = store.load() ?: return null
        return try {
            api.payCreate(plan, channel, c.token)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Runs on the io executor; a failure carries the server's error text.
     */
    suspend fun createOrder(plan: String, channel: String): Result<Order> = withContext(io.asCoroutineDispatcher()) {
        // runCatching also catches the missing-record case, so the caller gets a failed Result
        // with that message.
        runCatching {
            val c = store.load() ?: throw ApiException("尚未登录")
            val r = api.payCreate(plan, channel, c.token)
            Order(r.optString("order_no"), r.optString("pay_url"))
        }
    }

    /**
     * As in payCreate and the custom-node calls, null stands for either no stored record or any
     * request failure.
     */
    fun payQuery(no: String): JSONObject? {
        val c = store.load() ?: return null
        return try {
            api.payQuery(no, c.token)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Both custom-node calls send the record's uuid and token.
     */
    fun customNodeState(): JSONObject? {
        val c = store.load() ?: return null
        return try {
            api.nodeInfo(c.uuid, c.token)
        } catch (e: Exception) {
            null
        }
    }

    fun customNodeApply(note: String): JSONObject? {
        val c = store.load() ?: return null
        return try {
            api.nodeApply(c.uuid, c.token, note)
        } catch (e: Exception) {
            null
        }
    }
}
