/*
 * Checks a signed update manifest, downloads the installer package it names into the app cache,
 * verifies it, and hands it to the system installer. check() fetches the manifest on a background
 * thread and, when the manifest version is above APP_VERSION, fills the volatile state fields that
 * snapshot() exposes. download() then runs on the caller's thread. It fetches and verifies the
 * manifest again, streams the package to a .part file, checks sha256 (and size and md5 when
 * given), and renames the file to its final name. apply() only works once that final file exists.
 * Signatures are checked with an Ed25519 verifier built on BigInteger affine arithmetic.
 */
package com.evrador.vpn.core

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * 升级中心 (纯 Kotlin, 零第三方依赖)。
 *
 * 模型: 只有一条"最新版本清单" (version_android.json),
 *  - 清单 version 高于当前安装包版本 → required=true, 需升级
 * 安装包升级走手动分阶段: check() → download() → apply()。
 *
 * 安全模型:
 *  - 清单元信息 (version/sha256/size) 由 Ed25519 签名, sig 一并下发,
 *    客户端用公钥 UPDATE_PUBKEY_HEX 校验 (纯 Kotlin java.math 实现)。
 *  - 完整性锚点 = 清单 sha256 (受签名保护), 逐字节比对; size/md5 在清单提供时辅助校验。
 *  - 签名无效 → 拒绝安装。
 */
object Updater {

    private const val TAG = "Updater"

    // 清单源站; 清单内 url 留空时回退到此 base 下的安装包
    val UPDATE_BASE = System.getProperty("evrador.update.base") ?: "https://api.update-host.example/dl"
    /**
     * Built once, when the object is initialised, so the system property must be set before
     * Updater is first touched.
     */
    private val MANIFEST = "$UPDATE_BASE/version_android.json"

    /** 当前安装包版本 */
    const val APP_VERSION = "1.0.1"

    /** 更新包元信息 Ed25519 **公钥** (64 hex 字符 = 32 字节, RFC 8032)。 */
    private const val UPDATE_PUBKEY_HEX = "c16f8e4ce9ba4005f2b8b3e6921d15b134fe261fd39cc6a48a62bd0013a4c2c5"

    /**
     * Set before the background fetch runs, so a failed check still blocks the next non-forced
     * check for 60 s.
     */
    @Volatile var checkedAt = 0L // 上次检查时间(用于 60s 节流)
        private set

    // 状态快照, 多线程读写(@Volatile 保证可见性)
    @Volatile var required = false          // 有需升级的新安装包
        private set
    @Volatile var version = ""              // 目标版本号
        private set
    @Volatile var notes = ""                // 更新说明
        private set
    @Volatile var size = 0L                 // APK 字节数
        private set
    // idle / downloading / verifying / ready(已就绪待点安装) / applying(系统安装进行中) / failed
    @Volatile var stage = "idle"
        private set
    /**
     * During streaming this rises to at most 96. It is 98 while verifying and 100 at ready or
     * applying.
     */
    @Volatile var pct = 0                   // 0..100
        private set
    @Volatile var err = ""
        private set

    /**
     * Each flag guards re-entry into its own method only: applying guards apply(), downloading
     * guards download().
     */
    private val applying = AtomicBoolean(false)
    private val downloading = AtomicBoolean(false)

    // ── 状态快照数据 ──
    data class Snapshot(
        val required: Boolean, val version: String, val notes: String,
        val size: Long, val current: String, val stage: String, val pct: Int, val err: String
    )

    /**
     * Each volatile is read separately, so a snapshot taken during an update may mix values from
     * different moments.
     */
    fun snapshot(): Snapshot = Snapshot(required, version, notes, size, APP_VERSION, stage, pct, err)

    // ── Ed25519 验签 (RFC 8032, 纯 java.math.BigInteger, 零依赖) ──
    // 曲线 edwards25519: -x^2 + y^2 = 1 + d*x^2*y^2  (mod p), 群阶 L (扭曲 Edwards)。
    // 只用公钥验签: 公钥解码 + R 解码, 校验 s*B == R + h*A。仿射坐标实现。
    private val ED_P = BigInteger("57896044618658097711785492504343953926634992332820282019728792003956564819949") // 2^255-19
    /**
     * Group order L: s must be below it, and the hash h is reduced modulo it.
     */
    private val ED_L = BigInteger("7237005577332262213973186563042994240857116359379907606001950938285454250989")
    /**
     * The negative constant is reduced mod p so d lies in [0, p).
     */
    private val ED_D = BigInteger("-4513249062541557337682894930092624173785641285191125241628941591882900924598840740").mod(ED_P)
    /**
     * Because p ≡ 5 (mod 8), 2^((p-1)/4) squares to -1; xRecover multiplies by it when its first
     * candidate root is wrong.
     */
    private val ED_I = BigInteger("2").modPow(ED_P.subtract(BigInteger.ONE).divide(BigInteger("4")), ED_P) // sqrt(-1)
    private val ED_BY = BigInteger("4").multiply(inv(BigInteger("5"))).mod(ED_P) // y ≡ 4/5 (mod p); x 由 recover 得
    private data class Point(val x: BigInteger, val y: BigInteger) // 仿射坐标 (x, y)。用 data class 结构相等比较
    /**
     * Object properties initialise top to bottom, so ED_P, ED_D and ED_I must already be set when
     * xRecover runs here.
     */
    private val ED_B = Point(xRecover(ED_BY).mod(ED_P), ED_BY) // B = (x, 4/5), RFC 8032 基点

    /**
     * Fermat inverse x^(p-2) mod p; an input of 0 gives 0.
     */
    private fun inv(x: BigInteger) = x.modPow(ED_P.subtract(BigInteger.TWO), ED_P)

    /**
     * Solves x² = (y²-1)/(d·y²+1) mod p. Since p ≡ 5 (mod 8), the candidate root is xx^((p+3)/8);
     * if its square is not xx, it is multiplied by sqrt(-1).
     */
    private fun xRecover(y: BigInteger): BigInteger {
        val y2 = y.multiply(y).mod(ED_P)
        val xx = y2.subtract(BigInteger.ONE).multiply(inv(ED_D.multiply(y2).add(BigInteger.ONE))).mod(ED_P)
        var x = xx.modPow(ED_P.add(BigInteger("3")).divide(BigInteger("8")), ED_P)
        if (x.multiply(x).subtract(xx).mod(ED_P) != BigInteger.ZERO) {
            x = x.multiply(ED_I).mod(ED_P)
        }
        // Always returns the even root, so callers apply the sign bit themselves.
        if (x.mod(BigInteger.TWO) != BigInteger.ZERO) {
            x = ED_P.subtract(x) // 取偶(sign=0)
        }
        return x
    }

    /**
     * Unified twisted-Edwards addition with a = -1. Because the same formula also doubles a point,
     * edMul can pass the same point twice.
     */
    private fun edAdd(p1: Point, p2: Point): Point {
        val dxy = ED_D.multiply(p1.x).multiply(p2.x).multiply(p1.y).multiply(p2.y).mod(ED_P) // 曲线常数 d
        val nx = p1.x.multiply(p2.y).add(p2.x.multiply(p1.y)).multiply(inv(BigInteger.ONE.add(dxy))).mod(ED_P)
        val ny = p1.y.multiply(p2.y).add(p1.x.multiply(p2.x)).multiply(inv(BigInteger.ONE.subtract(dxy))).mod(ED_P)
        return Point(nx, ny)
    }

    /**
     * Right-to-left double-and-add. For e = 5 (binary 101): q becomes b, b doubles to 4b, and then
     * q becomes b + 4b = 5b. For e = 0 it returns the identity (0, 1).
     */
    private fun edMul(p: Point, e: BigInteger): Point {
        var q = Point(BigInteger.ZERO, BigInteger.ONE) // 单位元 (0,1)
        var b = p
        var n = e
        while (n > BigInteger.ZERO) {
            if (n.and(BigInteger.ONE) == BigInteger.ONE) q = edAdd(q, b)
            b = edAdd(b, b); n = n.shiftRight(1)
        }
        return q
    }

    /** 32 字节编码点 → Point. 解 y + 按符号位恢复 x。 */
    private fun edDecode(s: ByteArray): Point {
        // The encoding is little-endian, but BigInteger(1, …) reads big-endian, so the bytes are
        // reversed first.
        val le = s.reversedArray()
        val y0 = BigInteger(1, le)
        // Bit 255 carries the sign of x, so it is masked off before y is used.
        val y = y0.and(BigInteger.ONE.shiftLeft(255).subtract(BigInteger.ONE))
        // The exception from require is caught in edVerify and turned into false.
        require(y < ED_P) { "non-canonical y" }
        var x = xRecover(y)
        val signBit = y0.shiftRight(255).and(BigInteger.ONE) == BigInteger.ONE
        val xLsb = x.and(BigInteger.ONE) == BigInteger.ONE
        // If x's parity differs from the encoded sign bit, the other root p - x is used.
        if (xLsb != signBit) x = ED_P.subtract(x)
        x = x.mod(ED_P)
        return Point(x, y)
    }

    /** RFC 8032 Ed25519 验签: 验 s*B == R+h*A。A=公钥,R=sig[0..31]。 */
    private fun edVerify(sig: ByteArray, msg: ByteArray, pk: ByteArray): Boolean {
        return try {
            // These early returns leave the function directly; any exception thrown later falls
            // through to the catch and yields false.
            if (sig.size != 64 || pk.size != 32) return false
            val r = edDecode(sig.copyOfRange(0, 32))
            val a = edDecode(pk)
            val s = BigInteger(1, sig.copyOfRange(32, 64).reversedArray()) // s=LE 整数
            if (s >= ED_L) return false // 规范 s; 防延展
            // h = SHA-512(R ‖ A ‖ msg), read as a little-endian integer and reduced mod L.
            val h = BigInteger(1,
                MessageDigest.getInstance("SHA-512").digest(sig.copyOfRange(0, 32) + pk + msg)
                    .reversedArray()).mod(ED_L) // h=LE 整数 mod L
            val sb = edMul(ED_B, s)
            val rha = edAdd(r, edMul(a, h))
            // Both sides are affine points reduced mod p, so data-class equality compares
            // canonical coordinates.
            sb == rha // 仿射逐坐标比较
        } catch (e: Exception) { false }
    }

    // 签名载荷: 版本|小写十六进制 sha256|大小
    private fun payload(version: String, sha256: String, size: String): ByteArray =
        "evrador-update-v1|$version|${sha256.lowercase()}|$size".toByteArray(Charsets.UTF_8)

    // ════════════════════════════════════════════
    //  版本比较
    // ════════════════════════════════════════════
    fun verGt(a: String, b: String): Boolean {
        // Pads both versions to three numeric parts and compares left to right. verGt("1.1",
        // "1.0.9") compares [1,1,0] with [1,0,9] and returns true at index 1. Parts after the
        // third are ignored, and any non-numeric part makes the result false.
        try {
            val p = a.trim().split(".").map { it.toInt() }.toMutableList()
            val q = b.trim().split(".").map { it.toInt() }.toMutableList()
            while (p.size < 3) p.add(0); while (q.size < 3) q.add(0)
            for (i in 0..2) { if (p[i] != q[i]) return p[i] > q[i] }
        } catch (e: Exception) {}
        return false
    }

    // ── 安全水位: 记录已下载确认的最高远程版本 ──
    private fun stateFile(ctx: Context) = File(ctx.filesDir, "update_state.json")
    /**
     * A missing, unreadable or malformed state file counts as "".
     */
    private fun loadSeen(ctx: Context): String = try {
        val f = stateFile(ctx)
        if (!f.exists()) "" else JSONObject(f.readText()).optString("seen", "")
    } catch (e: Exception) { "" }

    private fun saveSeen(ctx: Context, ver: String) {
        try {
            // Writes only when the stored value is not greater, so the mark never goes down. An
            // empty stored value fails to parse in verGt, so it is always overwritten.
            if (!verGt(loadSeen(ctx), ver)) stateFile(ctx).writeText(JSONObject().put("seen", ver).toString())
        } catch (e: Exception) { Log.w(TAG, "saveSeen failed", e) }
    }

    // ════════════════════════════════════════════
    //  网络
    // ════════════════════════════════════════════
    private fun httpGet(url: String, timeoutMs: Int = 15000): ByteArray {
        // A non-2xx reply that has a body is returned like a success; the caller's JSON parse and
        // signature check are what reject it.
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = timeoutMs
        c.readTimeout = timeoutMs
        c.setRequestProperty("User-Agent", "ShengaoUpdater/1")
        try {
            val code = c.responseCode
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            return stream?.readBytes() ?: throw RuntimeException("HTTP $code")
        } finally { c.disconnect() }
    }

    // ── 获取并解析清单: 校验签名 + sha256 ──
    // 返回 (info, err); info==null 时 err 含原因(无签名/签名无效/sha256缺失/拉取失败)。
    private fun fetchInfo(): Pair<JSONObject?, String> {
        return try {
            // The bytes are decoded with the platform default charset.
            val obj = JSONObject(String(httpGet(MANIFEST)))
            val sig = obj.optString("sig", "").trim()
            val sha256 = obj.optString("sha256", "").trim()
            // 无签名 → 拒绝
            if (sig.isEmpty()) return Pair(null, "更新清单未签名，已拒绝安装")
            // sha256 缺失即无法核验完整性, 拒绝
            if (sha256.isEmpty()) return Pair(null, "更新清单缺少 sha256，已拒绝安装")
            // Invalid Base64 becomes an empty array, which edVerify rejects through its 64-byte
            // length check.
            val sigBytes = try { Base64.getDecoder().decode(sig) } catch (e: Exception) { ByteArray(0) }
            val size = obj.optString("size", "").trim()
            val version = obj.optString("version", "").trim()
            val body = payload(version, sha256, size)
            // The signature covers version, sha256 and size only; url, notes and md5 are outside
            // the signed payload.
            if (!edVerify(sigBytes, body, hexToBytes(UPDATE_PUBKEY_HEX))) return Pair(null, "更新清单签名无效，已拒绝安装")
            Pair(obj, "")
        } catch (e: Exception) {
            Pair(null, "获取版本信息失败: ${e.message}")
        }
    }

    private fun hexToBytes(hex: String): ByteArray {
        // Non-hex characters are dropped, and an odd trailing digit is ignored because of the
        // length / 2 sizing.
        val s = hex.filter { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }
        val out = ByteArray(s.length / 2)
        for (i in out.indices) out[i] = s.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        return out
    }

    // ════════════════════════════════════════════
    //  检查清单 (后台线程, 60s 节流): 有更新的安装包 → required=true
    // ════════════════════════════════════════════

    fun check(ctx: Context, force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!force && now - checkedAt < 60_000) return
        checkedAt = now
        // check() returns at once; results appear in the fields later, from a new thread started
        // for each call.
        Thread {
            try {
                val (obj, reason) = fetchInfo()
                // Only err is set here; stage is left unchanged.
                if (obj == null) { err = reason; return@Thread }
                val v = obj.optString("version", "").trim()
                // 清单版本高于当前安装包 → required
                if (v.isNotEmpty() && verGt(v, APP_VERSION)) {
                    required = true
                    version = v
                    notes = obj.optString("notes", "").trim()
                    size = obj.optString("size", "").toLongOrNull() ?: 0L
                    // Clears an earlier failure so that download can be offered again.
                    if (stage == "failed") { stage = "idle"; err = "" }
                }
            } catch (e: Exception) { Log.w(TAG, "check failed", e) }
        }.start()
    }

    // ════════════════════════════════════════════
    //  下载安装包 (本地缓存, 不调系统装)
    //  下载源: 清单 url; 完整性: 逐字节 sha256 比对清单 sha256 (受签名保护)。
    // ════════════════════════════════════════════

    fun download(ctx: Context): Pair<Boolean, String> {
        // Blocks on network and disk I/O, so it must run off the Android main thread.
        if (!required) return Pair(false, "当前已是最新版本")
        // A concurrent call returns at once with success=true and does not wait for the running
        // download.
        if (!downloading.compareAndSet(false, true)) return Pair(true, "正在处理中")
        stage = "downloading"; pct = 0; err = ""
        // A package from an earlier update must not be installed should this download fail.
        File(ctx.cacheDir, "_sg_update.apk").delete()
        try {
            val (obj, reason) = fetchInfo()
            // The manifest is fetched and verified again, so the checks below use freshly signed
            // values rather than those stored by check().
            if (obj == null) { stage = "failed"; err = reason; return Pair(false, reason) }
            // 下载源以清单 url 为准; url 缺失才退回默认地址
            val urlStr = obj.optString("url", "").ifBlank { "$UPDATE_BASE/EvradorVPN.apk" }
            val expSha256 = obj.optString("sha256", "").trim().lowercase()
            val expSize = obj.optString("size", "").trim().toLongOrNull() ?: 0L
            val md5Str = obj.optString("md5", "").trim().lowercase()
            if (expSha256.isEmpty()) { stage = "failed"; err = "更新清单缺少 sha256"; return Pair(false, err) }

            val conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.connectTimeout = 30000; conn.readTimeout = 30000
            conn.setRequestProperty("User-Agent", "ShengaoUpdater/1")
            // 进度分母: 优先用清单标的 size, 回退用 Content-Length, 都没有就 0
            val total = if (expSize > 0) expSize else (conn.contentLengthLong.takeIf { it > 0 } ?: 0L)
            val out = File(ctx.cacheDir, "_sg_update.apk"); val tmp = File(ctx.cacheDir, "_sg_update.apk.part")
            var fos: FileOutputStream? = null
            try {
                val ins = conn.inputStream
                fos = FileOutputStream(tmp)
                val buf = ByteArray(65536)
                var done = 0L
                var lastReport = 0L
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    fos.write(buf, 0, n); done += n
                    val now = System.currentTimeMillis()
                    if (now - lastReport >= 150) {
                        // Progress is scaled to 96 and reported at most every 150 ms. With total =
                        // 10 MB and 5 MB done it shows 48; with no known total it stays at 5.
                        pct = if (total > 0) ((done * 96) / total).coerceAtMost(96).toInt() else 5
                        lastReport = now
                    }
                }
                // The sync forces the bytes to disk before they are read back for hashing and
                // renamed.
                fos.flush(); fos.fd.sync(); fos.close(); ins.close()
            } finally { fos?.close(); conn.disconnect() }
            // Anything under 1 MiB is rejected before hashing.
            if (tmp.length() < 1048576) {
                tmp.delete(); stage = "failed"; err = "下载内容异常(过小)"; return Pair(false, err)
            }
            stage = "verifying"; pct = 98
            // The whole package is loaded into memory for hashing.
            val fileBytes = tmp.readBytes()
            // 校验 sha256: 逐字节比对清单 sha256(受签名保护)
            val actualSha = sha256(fileBytes)
            // expSha256 is lowercased and sha256() emits lowercase hex, so the hex case in the
            // manifest does not matter.
            if (actualSha != expSha256) {
                tmp.delete(); stage = "failed"; err = "安装包内容与签名不符，已放弃"; return Pair(false, err)
            }
            // 校验 size (仅在清单提供时)
            if (expSize > 0 && expSize != fileBytes.size.toLong()) {
                tmp.delete(); stage = "failed"; err = "安装包大小与签名不符，已放弃"; return Pair(false, err)
            }
            // 校验 md5 (仅在清单提供时): 存在则必须一致
            if (md5Str.isNotEmpty()) {
                val actualMd5 = md5(fileBytes)
                if (actualMd5 != md5Str) {
                    tmp.delete(); stage = "failed"; err = "安装包指纹不符，已放弃"; return Pair(false, err)
                }
            }
            // If the rename fails, the file is copied and the part file deleted.
            if (!tmp.renameTo(out)) { tmp.copyTo(out, overwrite = true); tmp.delete() }
            // 记录已确认版本到安全水位
            saveSeen(ctx, obj.optString("version", "").trim())
            stage = "ready"; pct = 100; err = ""
            return Pair(true, "")
        } catch (e: Exception) {
            // The .part file may remain after an exception; cleanup() removes it.
            stage = "failed"; err = "下载失败: ${e.message}"; return Pair(false, err)
        } finally {
            // Releases the flag on every exit path, including the early returns.
            downloading.set(false)
        }
    }

    // ════════════════════════════════════════════
    //  触发系统安装 (交给系统安装器)
    // ════════════════════════════════════════════

    fun apply(ctx: Context): Pair<Boolean, String> {
        // The final file only exists after download() has passed every check, because each
        // download deletes it first.
        if (!required) return Pair(false, "当前已是最新版本")
        if (!applying.compareAndSet(false, true)) return Pair(false, "更新已在进行中")
        val out = File(ctx.cacheDir, "_sg_update.apk")
        if (!out.exists()) { applying.set(false); return Pair(false, "更新包尚未下载完成") }
        stage = "applying"; pct = 100; err = ""
        try {
            // The authority must match a FileProvider declared for this package whose paths cover
            // cacheDir.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", out)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK is needed because ctx may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Lets the installer read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            ctx.startActivity(intent)
            // Released once the installer is launched, so a cancelled install can be retried.
            applying.set(false)
            return Pair(true, "")
        } catch (e: Exception) {
            stage = "failed"; err = "启动安装程序失败: ${e.message}"; applying.set(false); return Pair(false, err)
        }
    }

    // 尽力清理半成品(残留的 _sg_update.apk.part)。
    fun cleanup(ctx: Context) {
        // Removes only the partial file; a finished, verified package is kept.
        try { File(ctx.cacheDir, "_sg_update.apk.part").delete() } catch (e: Exception) {}
    }

    // ════════════════════════════════════════════
    //  哈希 (纯 Kotlin, 零三方依赖)
    // ════════════════════════════════════════════
    fun sha256(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(data).joinToString("") { "%02x".format(it) }

    /**
     * Same lowercase two-digit-per-byte hex format as sha256(), matching the lowercased manifest
     * md5 in download().
     */
    fun md5(data: ByteArray): String =
        MessageDigest.getInstance("MD5")
            .digest(data).joinToString("") { "%02x".format(it) }
}
