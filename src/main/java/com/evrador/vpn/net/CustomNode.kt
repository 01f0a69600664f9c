/*
 * Describes a separate server endpoint and maps it to and from JSON under the same keys
 * Credentials uses for these fields.
 */
package com.evrador.vpn.net

import org.json.JSONObject

data class CustomNode(
    val uuid: String,
    val address: String,
    val port: Int,
    val sni: String,
    val pbk: String,
    val sid: String,
    val fp: String = "chrome"
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("uuid", uuid); put("address", address); put("port", port)
        put("sni", sni); put("pbk", pbk); put("sid", sid); put("fp", fp)
    }

    companion object {
        /**
         * Missing strings become empty, and a missing port defaults to 2053 rather than
         * Credentials' 8443.
         */
        fun fromJson(o: JSONObject) = CustomNode(
            uuid = o.optString("uuid"),
            address = o.optString("address"),
            port = o.optInt("port", 2053),
            sni = o.optString("sni"),
            pbk = o.optString("pbk"),
            sid = o.optString("sid"),
            fp = o.optString("fp", "chrome")
        )
    }
}
