/*
 * Holds one server node parsed from a JSONObject; every field but ms is fixed, and ms stays null
 * until it is set after construction.
 */
package com.evrador.vpn.net

import org.json.JSONObject

data class NodeItem(
    val id: String,
    val name: String,
    val flag: String = "",
    val host: String,
    val port: Int,
    val sni: String,
    val pbk: String,
    val sid: String,
    val priority: Int = 0,
    var ms: Int? = null
) {
    companion object {
        /**
         * Missing keys yield empty strings, port 443 and priority 0; ms is never read from JSON.
         */
        fun fromJson(o: JSONObject) = NodeItem(
            id = o.optString("id"),
            name = o.optString("name"),
            flag = o.optString("flag"),
            host = o.optString("host"),
            port = o.optInt("port", 443),
            sni  = o.optString("sni"),
            pbk  = o.optString("pbk"),
            sid  = o.optString("sid"),
            priority = o.optInt("priority", 0)
        )
    }
}
