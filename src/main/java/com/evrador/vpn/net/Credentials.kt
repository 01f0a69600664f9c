/*
 * Holds activation credentials and converts them to and from org.json objects. toJson and fromJson
 * use the same snake_case keys, so a serialized instance reads back with the same values. The
 * optional nested CustomNode is handed to its own converters. When keys are missing, fromJson
 * falls back to the same defaults the constructor uses.
 */
package com.evrador.vpn.net

import org.json.JSONObject

/**
 * 激活凭证,可与 JSON 互相转换。
 */
data class Credentials(
    val uuid: String = "",
    val address: String = "vpn.example",
    val port: Int = 8443,
    val flow: String = "xtls-rprx-vision",
    val sni: String = "www.tesla.com",
    val pbk: String = "",
    val sid: String = "",
    val fp: String = "chrome",
    val account: String = "",
    val token: String = "",
    val daysLeft: Int? = null,
    val secondsLeft: Long? = null,
    val expireTs: Long = 0,
    val nodeId: String = "",
    val node: String = "main",
    val custom: CustomNode? = null,
    val activatedAt: Long = 0
) {
    /**
     * Only uuid, pbk and sid are checked, and a whitespace-only value counts as missing.
     */
    val isValid: Boolean get() = uuid.isNotBlank() && pbk.isNotBlank() && sid.isNotBlank()

    fun toJson(): JSONObject = JSONObject().apply {
        put("uuid", uuid)
        put("address", address)
        put("port", port)
        put("flow", flow)
        put("sni", sni)
        put("pbk", pbk)
        put("sid", sid)
        put("fp", fp)
        put("account", account)
        put("token", token)
        // Null values are written as JSONObject.NULL instead of being left out. fromJson's isNull
        // check then restores null, and it also returns null when the key is absent.
        put("days_left", daysLeft ?: JSONObject.NULL)
        put("seconds_left", secondsLeft ?: JSONObject.NULL)
        put("expire_ts", expireTs)
        put("node_id", nodeId)
        put("node", node)
        // When custom is null the key is left out entirely; fromJson treats an absent key and an
        // explicit null the same way.
        if (custom != null) put("custom", custom.toJson())
        put("activated_at", activatedAt)
    }

    companion object {
        /**
         * Every default here repeats the one in the constructor, so a changed default must be
         * edited in both places. A non-numeric days_left or seconds_left becomes 0, not null.
         */
        fun fromJson(o: JSONObject) = Credentials(
            uuid = o.optString("uuid"),
            address = o.optString("address", "vpn.example"),
            port = o.optInt("port", 8443),
            flow = o.optString("flow", "xtls-rprx-vision"),
            sni = o.optString("sni", "www.tesla.com"),
            pbk = o.optString("pbk"),
            sid = o.optString("sid"),
            fp = o.optString("fp", "chrome"),
            account = o.optString("account"),
            token = o.optString("token"),
            daysLeft = if (o.isNull("days_left")) null else o.optInt("days_left"),
            secondsLeft = if (o.isNull("seconds_left")) null else o.optLong("seconds_left"),
            expireTs = o.optLong("expire_ts", 0),
            nodeId = o.optString("node_id"),
            node = o.optString("node", "main"),
            custom = if (o.has("custom") && !o.isNull("custom")) CustomNode.fromJson(o.getJSONObject("custom")) else null,
            activatedAt = o.optLong("activated_at", 0)
        )
    }
}
