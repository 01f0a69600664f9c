/*
 * Reads and writes the auth form's MutableState values through named top-level functions, one per
 * field and direction. They cover the link, tab, loading flag and messages, and the login and
 * registration inputs. Each is a single .value access, so callers work on the same state objects
 * Compose observes, and a write recomposes whatever reads that state.
 */
package com.evrador.vpn.ui

import androidx.compose.runtime.MutableState

// Accessors of AuthContent's state, as its handler and action classes call them.

internal fun getAuthLink(s: MutableState<String>) = s.value
internal fun setAuthLink(s: MutableState<String>, v: String) { s.value = v }
internal fun setLoading(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setLinkMsg(s: MutableState<String>, v: String) { s.value = v }
internal fun setLinkMsgErr(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setAuthTab(s: MutableState<String>, v: String) { s.value = v }

internal fun getLoginAccount(s: MutableState<String>) = s.value
internal fun setLoginAccount(s: MutableState<String>, v: String) { s.value = v }
internal fun getLoginCode(s: MutableState<String>) = s.value
internal fun setLoginCode(s: MutableState<String>, v: String) { s.value = v }
internal fun getLoginPwd(s: MutableState<String>) = s.value
internal fun setLoginPwd(s: MutableState<String>, v: String) { s.value = v }
/**
 * The SMS-or-password switch is only read here; this set has no setter for it.
 */
internal fun getLoginBySms(s: MutableState<Boolean>) = s.value
internal fun setLoginMsg(s: MutableState<String>, v: String) { s.value = v }
internal fun setLoginMsgErr(s: MutableState<Boolean>, v: Boolean) { s.value = v }

internal fun getRegAccount(s: MutableState<String>) = s.value
internal fun setRegAccount(s: MutableState<String>, v: String) { s.value = v }
internal fun getRegCode(s: MutableState<String>) = s.value
internal fun setRegCode(s: MutableState<String>, v: String) { s.value = v }
internal fun getRegPwd(s: MutableState<String>) = s.value
internal fun setRegPwd(s: MutableState<String>, v: String) { s.value = v }
internal fun getRegPwd2(s: MutableState<String>) = s.value
internal fun setRegPwd2(s: MutableState<String>, v: String) { s.value = v }
internal fun setRegMsg(s: MutableState<String>, v: String) { s.value = v }
internal fun setRegMsgErr(s: MutableState<Boolean>, v: Boolean) { s.value = v }
