// Working replacement for the app's backend (the /audit API and the update manifest under /dl),
// which can't be had here. It runs on 127.0.0.1 inside the JVM that runs the app, keeps accounts,
// SMS codes, tokens, cards, orders and node applications in memory, and reads its nodes, plans and
// cards from stubs/data. start() points the app at it through the system properties
// evrador.api.base and evrador.update.base. Billing is never paid; the update manifest is signed
// with a key of its own, which the app's key does not match.
package com.evrador.vpn.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object Backend {

    class Account(var password: String, val uuid: String = UUID.randomUUID().toString()) {
        var token = ""
        var expireAt = 0L
    }

    class Order(val no: String, val plan: String, val account: String)

    private class Fail(val code: Int, message: String) : Exception(message)

    private const val TRIAL_MS = 3 * 3600 * 1000L
    private val random = SecureRandom()
    private val data = File("stubs/data")

    val accounts = ConcurrentHashMap<String, Account>()
    /** The last SMS code issued for each phone or mail. */
    val smsCodes = ConcurrentHashMap<String, String>()
    val orders = ConcurrentHashMap<String, Order>()
    val nodeApplications = ConcurrentHashMap<String, String>()
    val reports = java.util.Collections.synchronizedList(ArrayList<String>())
    private val usedCards = ConcurrentHashMap.newKeySet<String>()

    /** How long /pay/my waits before it answers, as on a slow network. */
    @Volatile var payMyDelayMs = 0L

    private var server: HttpServer? = null
    lateinit var base: String
        private set

    /** Starts once per JVM (or sandbox) and points the app's two settings at this server. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            s.createContext("/") { handle(it) }
            s.start()
            server = s
            base = "http://127.0.0.1:${s.address.port}"
        }
        System.setProperty("evrador.api.base", "$base/audit")
        System.setProperty("evrador.update.base", "$base/dl")
        return base
    }

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            200 to route(ex.requestMethod, ex.requestURI.path, request(ex))
        } catch (e: Fail) {
            e.code to JSONObject().put("error", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("error", "请求无效: ${e.message}")
        }
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", if (body is ByteArray) "application/octet-stream" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** The JSON body of a POST, or the query of a GET, as one object. */
    private fun request(ex: HttpExchange): JSONObject {
        if (ex.requestMethod == "POST") {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
        val o = JSONObject()
        ex.requestURI.rawQuery?.split("&")?.forEach { part ->
            val i = part.indexOf('=')
            if (i > 0) o.put(part.substring(0, i), URLDecoder.decode(part.substring(i + 1), "UTF-8"))
        }
        return o
    }

    private fun route(method: String, path: String, q: JSONObject): Any = when ("$method $path") {
        "POST /audit/sms/send" -> {
            val phone = q.need("phone")
            val code = (100000 + random.nextInt(900000)).toString()
            smsCodes[phone] = code
            println("[backend stub] SMS code for $phone: $code")
            JSONObject().put("ok", true)
        }
        "POST /audit/sms/verify" -> { checkCode(q.need("phone"), q.need("code"), consume = false); JSONObject().put("ok", true) }
        "POST /audit/phone/register" -> {
            val phone = q.need("phone")
            val pwd = q.need("password")
            if (pwd.length !in 6..32) throw Fail(400, "密码需 6-32 位")
            checkCode(phone, q.need("code"))
            if (accounts.containsKey(phone)) throw Fail(409, "该账号已注册，请直接登录")
            val acc = Account(pwd).also { it.expireAt = System.currentTimeMillis() + TRIAL_MS }
            accounts[phone] = acc
            session(acc).put("msg", "注册成功，已开通 3 小时试用")
        }
        "POST /audit/login" -> {
            val acc = accounts[q.need("account")]
            if (acc == null || acc.password.isEmpty() || acc.password != q.need("password")) throw Fail(401, "账号或密码错误")
            session(acc)
        }
        "POST /audit/login_sms" -> {
            val account = q.need("account")
            checkCode(account, q.need("code"))
            session(accounts[account] ?: throw Fail(404, "账号不存在，请先注册"))
        }
        "POST /audit/reset_pwd" -> {
            val account = q.need("account")
            val pwd = q.need("new_password")
            if (pwd.length !in 6..32) throw Fail(400, "密码需 6-32 位")
            val acc = accounts[account] ?: throw Fail(404, "账号不存在，请先注册")
            checkCode(account, q.need("code"))
            acc.password = pwd
            session(acc)
        }
        "POST /audit/redeem" -> {
            val card = q.need("card").uppercase()
            val days = cards().optInt(card, 0)
            if (days <= 0 || !usedCards.add(card)) throw Fail(400, "卡密无效或已使用")
            val acc = accounts.getOrPut(q.need("account")) { Account("") }
            acc.expireAt = maxOf(acc.expireAt, System.currentTimeMillis()) + days * 86400_000L
            timeLeft(acc).put("link", link(acc))
        }
        "POST /audit/apply" -> {
            val acc = accounts[q.need("account")]
            if (acc == null || acc.password.isEmpty() || acc.password != q.need("password")) throw Fail(401, "账号或密码错误")
            if (acc.expireAt <= System.currentTimeMillis()) throw Fail(403, "账号已到期，请续费")
            timeLeft(acc).put("link", link(acc))
        }
        "GET /audit/pay/plans" -> JSONObject().put("plans", JSONArray(File(data, "plans.json").readText()))
        "POST /audit/pay/create" -> {
            val account = byToken(q.need("token"))
            val plan = q.need("plan")
            val plans = JSONArray(File(data, "plans.json").readText())
            if ((0 until plans.length()).none { plans.getJSONObject(it).optString("id") == plan }) throw Fail(404, "套餐不存在")
            val no = "PO" + System.currentTimeMillis() + (1000 + random.nextInt(9000))
            orders[no] = Order(no, plan, account)
            JSONObject().put("order_no", no).put("pay_url", "$base/pay/checkout?no=$no&channel=${q.optString("channel")}")
        }
        "POST /audit/pay/query" -> {
            val account = byToken(q.need("token"))
            val order = orders[q.need("no")]?.takeIf { it.account == account } ?: throw Fail(404, "订单不存在")
            // No payment gateway stands behind this replacement: every order stays unpaid.
            JSONObject().put("no", order.no).put("plan", order.plan).put("paid", false).put("status", "unpaid")
        }
        "POST /audit/pay/my" -> {
            Thread.sleep(payMyDelayMs)
            val account = byToken(q.need("token"))
            val acc = accounts.getValue(account)
            timeLeft(acc).put("account", account).put("expire", java.time.Instant.ofEpochMilli(acc.expireAt).toString())
        }
        "GET /audit/nodes" -> { byUuid(q); JSONObject().put("nodes", JSONArray(File(data, "nodes.json").readText())) }
        "GET /audit/node/info" -> {
            val account = byUuid(q)
            val note = nodeApplications[account]
            JSONObject().put("state", if (note == null) "none" else "pending").put("note", note ?: JSONObject.NULL)
        }
        "POST /audit/node/apply" -> {
            val account = byUuid(q)
            val note = q.need("note")
            if (nodeApplications.putIfAbsent(account, note) != null) throw Fail(409, "已提交申请，请等待审核")
            JSONObject().put("ok", true).put("state", "pending")
        }
        "POST /audit/report" -> { reports += q.optString("op") + ": " + q.optString("detail"); JSONObject().put("ok", true) }
        "GET /dl/version_android.json" -> manifest()
        "GET /dl/EvradorVPN.apk" -> apk
        else -> throw Fail(404, "not found: $path")
    }

    private fun JSONObject.need(key: String): String =
        optString(key).trim().ifEmpty { throw Fail(400, "缺少参数 $key") }

    private fun checkCode(who: String, code: String, consume: Boolean = true) {
        if (smsCodes[who] != code) throw Fail(400, "验证码错误或已过期")
        if (consume) smsCodes.remove(who)
    }

    private fun cards() = JSONObject(File(data, "cards.json").readText())

    private fun byToken(token: String): String =
        accounts.entries.firstOrNull { it.value.token == token }?.key ?: throw Fail(401, "登录已失效，请重新登录")

    private fun byUuid(q: JSONObject): String {
        val uuid = q.need("uuid")
        val token = q.need("token")
        return accounts.entries.firstOrNull { it.value.uuid == uuid && it.value.token == token }?.key
            ?: throw Fail(401, "登录已失效，请重新登录")
    }

    private fun timeLeft(acc: Account): JSONObject {
        val secs = maxOf(0L, (acc.expireAt - System.currentTimeMillis()) / 1000)
        return JSONObject().put("days_left", secs / 86400).put("seconds_left", secs).put("expire_ts", acc.expireAt / 1000)
    }

    /** A fresh token each time; the link only while the account has time left. */
    private fun session(acc: Account): JSONObject {
        acc.token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val r = timeLeft(acc).put("token", acc.token)
        if (acc.expireAt > System.currentTimeMillis()) r.put("link", link(acc))
        return r
    }

    /** A VLESS Reality link to the first node of nodes.json. */
    private fun link(acc: Account): String {
        val n = JSONArray(File(data, "nodes.json").readText()).getJSONObject(0)
        return "vless://${acc.uuid}@${n.getString("host")}:${n.getInt("port")}?type=tcp&security=reality" +
            "&sni=${n.getString("sni")}&pbk=${n.getString("pbk")}&sid=${n.getString("sid")}&fp=chrome&flow=xtls-rprx-vision#${n.getString("id")}"
    }

    private val apk: ByteArray by lazy { ByteArray((1 shl 20) + 1024).also { random.nextBytes(it) } }
    private val keys by lazy { KeyPairGenerator.getInstance("Ed25519").generateKeyPair() }

    /** Signed as the app's check reads it, with this stub's own key. */
    private fun manifest(): JSONObject {
        val version = "1.0.2"
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val size = apk.size.toString()
        val sig = Signature.getInstance("Ed25519").run {
            initSign(keys.private)
            update("evrador-update-v1|$version|$sha|$size".toByteArray())
            sign()
        }
        return JSONObject().put("version", version).put("notes", "修复若干问题").put("sha256", sha).put("size", size)
            .put("url", "$base/dl/EvradorVPN.apk").put("sig", Base64.getEncoder().encodeToString(sig))
    }
}
