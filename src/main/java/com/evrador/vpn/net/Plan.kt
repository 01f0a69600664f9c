/*
 * Holds a purchasable plan built from a JSONObject, with amount taken from whichever of two price
 * keys is present.
 */
package com.evrador.vpn.net

import org.json.JSONObject

data class Plan(
    val id: String,
    val title: String,
    val desc: String,
    val amount: Double,
    val days: Int,
    val once: Boolean = false,
    val forever: Boolean = false
) {
    companion object {
        /**
         * If days is absent it becomes 0, and once or forever become false; a price that is
         * present but not numeric gives NaN, not 0.
         */
        fun fromJson(o: JSONObject) = Plan(
            id = o.optString("id"),
            title = o.optString("title"),
            desc = o.optString("desc"),
            // "price" takes precedence over "amount"; neither present means 0
            amount = if (o.has("price")) o.optDouble("price") else if (o.has("amount")) o.optDouble("amount") else 0.0,
            days = o.optInt("days"),
            once = o.optBoolean("once"),
            forever = o.optBoolean("forever")
        )
    }
}
