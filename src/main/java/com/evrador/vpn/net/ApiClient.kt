/*
 * Wraps a remote account, payment and node service in blocking HTTP calls, plus a parser that
 * turns a vless share link into Credentials. Each endpoint method builds either a JSON body or a
 * query string and passes it through post or get. Those return the parsed JSON object on success,
 * or throw ApiException with the server's "error" text or an HTTP-code message. Callers get the
 * raw JSON and read its fields themselves. execute() blocks the calling thread until a response
 * arrives or a timeout fires.
 */
package com.evrador.vpn.net

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ApiClient {

    /**
     * One client is shared by all calls. Connect and read timeouts surface as IOException from
     * execute, which post and get do not catch, so callers can receive IOException as well as
     * ApiException.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    // ---------- 基础请求 ----------

    private fun post(url: String, payload: JSONObject): JSONObject {
        val body = payload.toString().toRequestBody(jsonType)
        val req = Request.Builder().url(url).post(body).build()
        // use closes the response even when an ApiException is thrown inside the block.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // optString yields "" when "error" is absent, and a non-JSON body also yields "".
                // Either way, ifBlank falls back to the HTTP-code message.
                val msg = try {
                    JSONObject(text).optString("error")
                } catch (e: Exception) {
                    ""
                }
                throw ApiException(msg.ifBlank { "请求失败(HTTP ${resp.code})" })
            }
            // A successful status with an empty or non-JSON body still fails here, because orEmpty
            // turns a missing body into "".
            return try {
                JSONObject(text)
            } catch (e: Exception) {
                throw ApiException("响应解析失败")
            }
        }
    }

    /**
     * Error and parse handling match post exactly. The only difference is a GET with no body.
     */
    private fun get(url: String): JSONObject {
        val req = Request.Builder().url(url).get().build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val msg = try {
                    JSONObject(text).optString("error")
                } catch (e: Exception) {
                    ""
                }
                throw ApiException(msg.ifBlank { "请求失败(HTTP ${resp.code})" })
            }
            return try {
                JSONObject(text)
            } catch (e: Exception) {
                throw ApiException("响应解析失败")
            }
        }
    }

    private fun buildUrl(url: String, params: Map<String, String>): String {
        if (params.isEmpty()) return url
        val sb = StringBuilder(url)
        var first = !url.contains("?")
        for ((k, v) in params) {
            sb.append(if (first) "?" else "&")
            sb.append(k).append("=").append(URLEncoder.encode(v, "UTF-8"))
            first = false
        }
        return sb.toString()
    }

    // ---------- 链接解析 ----------

    fun parseLink(link: String): Credentials {
        // A malformed link throws URISyntaxException from this constructor, not ApiException.
        val uri = URI(link.trim())
        if (uri.scheme != "vless") throw ApiException("不是有效的 vless 链接")
        // rawUserInfo is the text before "@" and is not percent-decoded.
        val uuid = uri.rawUserInfo
        if (uuid.isNullOrBlank()) throw ApiException("不是有效的 vless 链接")
        try {
            // The parse only validates. The raw string itself is what goes into Credentials.
            UUID.fromString(uuid)
        } catch (e: Exception) {
            throw ApiException("链接里的 UUID 不合法")
        }

        // A link without a query gives an empty map, which then fails the security check.
        val q = uri.query?.let { parseQuery(it) } ?: emptyMap()
        if (q["security"] != "reality") throw ApiException("只支持 Reality 节点")
        if (q["type"] != "tcp") throw ApiException("链接传输类型必须是 tcp")

        // Host, port, flow and fp have defaults. URI.port is -1 when absent, so 8443 applies then.
        // sni, pbk and sid are required. activatedAt is in epoch seconds.
        return Credentials(
            uuid = uuid,
            address = uri.host ?: "vpn.service.example",
            port = if (uri.port > 0) uri.port else 8443,
            flow = q["flow"] ?: "xtls-rprx-vision",
            sni = q["sni"] ?: throw ApiException("链接缺少参数 sni"),
            pbk = q["pbk"] ?: throw ApiException("链接缺少参数 pbk"),
            sid = q["sid"] ?: throw ApiException("链接缺少参数 sid"),
            fp = q["fp"] ?: "chrome",
            activatedAt = System.currentTimeMillis() / 1000,
        )
    }

    private fun parseQuery(query: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        for (part in query.split("&")) {
            val idx = part.indexOf('=')
            // Parts without "=" or with an empty key are skipped. For example, "sni=a&x&=y" keeps
            // only sni.
            if (idx <= 0) continue
            val key = part.substring(0, idx)
            val value = URLDecoder.decode(part.substring(idx + 1), "UTF-8")
            // A repeated key keeps its last value. Values are decoded, so "+" becomes a space, but
            // keys are not decoded.
            result[key] = value
        }
        return result
    }

    // ---------- /audit ----------

    fun sendSms(phone: String): JSONObject =
        post("$BASE/sms/send", JSONObject().put("phone", phone))

    /**
     * The server names the phone field "account" in some endpoints and "phone" in others, so each
     * method keeps its own field name.
     */
    fun verifySms(phone: String, code: String): JSONObject =
        post("$BASE/sms/verify", JSONObject().put("phone", phone).put("code", code))

    fun register(phone: String, code: String, password: String): JSONObject =
        post(
            "$BASE/phone/register",
            JSONObject().put("phone", phone).put("code", code).put("password", password)
        )

    fun loginByPassword(phone: String, password: String): JSONObject =
        post("$BASE/login", JSONObject().put("account", phone).put("password", password))

    fun loginBySms(phone: String, code: String): JSONObject =
        post("$BASE/login_sms", JSONObject().put("account", phone).put("code", code))

    fun resetPassword(phone: String, code: String, newPassword: String): JSONObject =
        post(
            "$BASE/reset_pwd",
            JSONObject().put("account", phone).put("code", code).put("new_password", newPassword)
        )

    fun redeem(account: String, card: String): JSONObject =
        post("$BASE/redeem", JSONObject().put("account", account).put("card", card))

    fun apply(phone: String, password: String): JSONObject =
        post("$BASE/apply", JSONObject().put("account", phone).put("password", password))

    // ---------- /audit/pay (付款) ----------

    fun payPlans(): JSONObject = get("$BASE/pay/plans")

    /**
     * Pay endpoints send the token in the JSON body, while the node GETs put it in the query
     * string.
     */
    fun payCreate(plan: String, channel: String, token: String): JSONObject =
        post("$BASE/pay/create", JSONObject().put("plan", plan).put("channel", channel).put("token", token))

    fun payQuery(no: String, token: String): JSONObject =
        post("$BASE/pay/query", JSONObject().put("no", no).put("token", token))

    fun payMy(token: String): JSONObject =
        post("$BASE/pay/my", JSONObject().put("token", token))

    // ---------- /audit (节点) ----------

    fun nodes(uuid: String, token: String): JSONObject =
        get(buildUrl("$BASE/nodes", mapOf("uuid" to uuid, "token" to token)))

    /**
     * uuid and token are URL-encoded by buildUrl before being sent.
     */
    fun nodeInfo(uuid: String, token: String): JSONObject =
        get(buildUrl("$BASE/node/info", mapOf("uuid" to uuid, "token" to token)))

    fun nodeApply(uuid: String, token: String, note: String): JSONObject =
        post("$BASE/node/apply", JSONObject().put("uuid", uuid).put("token", token).put("note", note))

    // ---------- 日志上报 ----------

    fun report(op: String, detail: String = "") {
        // Every exception is swallowed, but the call still blocks for up to the client timeouts.
        try {
            post("$BASE/report", JSONObject().put("op", op).put("detail", detail))
        } catch (e: Exception) {
            // 日志上报失败不影响主流程
        }
    }

    companion object {
        /**
         * The system property, when set, overrides the default base. It is read once, when the
         * class is initialised.
         */
        private val BASE = System.getProperty("evrador.api.base") ?: "https://api.service.example/audit"
    }
}
