/*
 * Keeps one Credentials record, an activation flag and a cached node list in one SharedPreferences
 * file, encrypted when the AndroidX security library can build it. The record is stored as JSON
 * and mirrored in a volatile in-memory cache, so load reads storage at most once until save or
 * clear replaces the cached value. The flag and node list skip that cache and are read from
 * preferences on every call.
 */
package com.evrador.vpn.core

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.evrador.vpn.net.Credentials
import com.evrador.vpn.net.NodeItem

import org.json.JSONArray
import org.json.JSONObject

class CredStore(context: Context) {

    // Falls back to plain preferences when encrypted storage cannot be created
    private val prefs: SharedPreferences = try {
        val master = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "evrador_creds",
            master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        // This file has a different name, so anything written to one of the two files is not seen
        // through the other.
        context.getSharedPreferences("evrador_creds_plain", Context.MODE_PRIVATE)
    }

    /**
     * cacheLoaded tells "not read yet" apart from "read and empty", because cache alone is null in
     * both cases.
     */
    @Volatile
    private var cache: Credentials? = null
    @Volatile
    private var cacheLoaded: Boolean = false

    fun load(): Credentials? {
        if (cacheLoaded) return cache
        val raw = prefs.getString("creds", null) ?: run {
            cache = null
            cacheLoaded = true
            return null
        }
        // Corrupt JSON is cached as null too, so load keeps returning null without re-reading
        // storage until the next save.
        val parsed = try {
            Credentials.fromJson(JSONObject(raw))
        } catch (e: Exception) {
            null
        }
        cache = parsed
        cacheLoaded = true
        return parsed
    }

    fun save(c: Credentials) {
        cache = c
        cacheLoaded = true
        // The cache is set before the synchronous commit, so readers see the new record right
        // away; the flag and node writes use the asynchronous apply instead.
        prefs.edit().putString("creds", c.toJson().toString()).commit()
    }

    fun clear() {
        cache = null
        cacheLoaded = true
        prefs.edit().remove("creds").commit()
    }

    fun isActivated(): Boolean = prefs.getBoolean("activated", false)

    fun setActivated(v: Boolean) = prefs.edit().putBoolean("activated", v).apply()

    fun hasToken(): Boolean {
        val c = load() ?: return false
        return c.token.isNotBlank()
    }

    fun saveNodes(nodes: List<NodeItem>) {
        val arr = JSONArray()
        for (n in nodes) {
            arr.put(JSONObject().apply {
                put("id", n.id)
                put("name", n.name)
                put("flag", n.flag)
                put("host", n.host)
                put("port", n.port)
                put("sni", n.sni)
                put("pbk", n.pbk)
                put("sid", n.sid)
                put("priority", n.priority)
            })
        }
        prefs.edit().putString("nodes", arr.toString()).apply()
    }

    fun loadNodes(): List<NodeItem> {
        // A missing key or any parse failure, even in one element, yields an empty list, never a
        // partial one.
        val raw = prefs.getString("nodes", null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { NodeItem.fromJson(arr.getJSONObject(it)) }
        } catch (e: Exception) {
            emptyList()
        }
    }
}
