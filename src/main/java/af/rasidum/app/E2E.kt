/*
 * Implements the client's end-to-end crypto: ECDH on P-256, HKDF-SHA-256 and AES-256-GCM, plus the
 * encodings around them. A family key (fk) reaches each device through wrap/unwrap, which derive a
 * one-off key from an ephemeral ECDH exchange with the device's raw public key. seal/open encrypt
 * JSON or bytes under a key derived from fk, with a caller-chosen context bound as AAD. buildSms
 * encrypts a packed location under another fk-derived key, and openRecovery decrypts with a key
 * taken from a typed recovery code. Each derivation uses its own "rasidum/.../v1" label, and
 * produced strings carry a version prefix (W1., E1., RSD4).
 */
package af.rasidum.app

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Client-side E2E primitives: ECDH P-256, HKDF-SHA-256, AES-256-GCM,
 * using only the platform's JCA providers.
 */
object E2E {
    /**
     * URL-safe Base64 alphabet, where the index is the 6-bit value. b64u writes no '=' padding,
     * and unb64u rejects any character outside this set, '=' included.
     */
    private const val B64 =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
    /**
     * Recovery-code alphabet without I, O, 0 and 1. Each symbol carries 5 bits, so 32 symbols give
     * 160 bits, which is 20 bytes.
     */
    private const val B32 = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val rng = SecureRandom()
    /**
     * All-zero HKDF salt, also used when a caller passes an empty salt.
     */
    private val ZERO32 = ByteArray(32)

    /**
     * P-256 domain parameters, needed only when pubFromRaw rebuilds a key from raw coordinates.
     * They are resolved on first use.
     */
    private val params: ECParameterSpec by lazy {
        val ap = AlgorithmParameters.getInstance("EC")
        ap.init(ECGenParameterSpec("secp256r1"))
        ap.getParameterSpec(ECParameterSpec::class.java)
    }

    // ── primitives ────────────────────────────────────────────────────────
    fun rnd(n: Int) = ByteArray(n).also { rng.nextBytes(it) }
    fun utf8(s: String) = s.toByteArray(Charsets.UTF_8)
    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    fun b64u(b: ByteArray): String {
        // Packs 3 bytes into 4 symbols. A trailing 1-byte group gives 2 symbols and a 2-byte group
        // gives 3. Example: 125 bytes are 41 full groups (164 chars) plus 2 bytes (3 chars), so
        // 167 chars.
        val sb = StringBuilder((b.size * 4 + 2) / 3)
        var i = 0
        while (i < b.size) {
            val b0 = b[i].toInt() and 0xff
            val b1 = if (i + 1 < b.size) b[i + 1].toInt() and 0xff else 0
            val b2 = if (i + 2 < b.size) b[i + 2].toInt() and 0xff else 0
            val n = (b0 shl 16) or (b1 shl 8) or b2
            sb.append(B64[(n shr 18) and 0x3f]).append(B64[(n shr 12) and 0x3f])
            if (i + 1 < b.size) sb.append(B64[(n shr 6) and 0x3f])
            if (i + 2 < b.size) sb.append(B64[n and 0x3f])
            i += 3
        }
        return sb.toString()
    }

    fun unb64u(s: String): ByteArray {
        // Buffers 6 bits per symbol and emits a byte whenever 8 are held. Fewer than 8 leftover
        // bits at the end are dropped, which is how the unpadded 2- and 3-symbol tails decode to 1
        // and 2 bytes.
        val out = ByteArrayOutputStream(s.length * 3 / 4)
        var buffer = 0
        var bits = 0
        for (c in s) {
            val v = B64.indexOf(c)
            require(v >= 0) { "b64" }
            buffer = (buffer shl 6) or v; bits += 6
            if (bits >= 8) { bits -= 8; out.write((buffer shr bits) and 0xff) }
        }
        return out.toByteArray()
    }

    fun sha256(b: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(b)

    fun hmac(key: ByteArray, data: ByteArray): ByteArray {
        val m = Mac.getInstance("HmacSHA256")
        m.init(SecretKeySpec(key, "HmacSHA256"))
        return m.doFinal(data)
    }

    /** RFC 5869 HKDF-SHA-256, single block (L <= 32). */
    fun hkdf(ikm: ByteArray, salt: ByteArray, info: String): ByteArray {
        // Extract: PRK = HMAC(salt, ikm). Expand is one HMAC(PRK, info || 0x01), so the result is
        // always exactly the first 32-byte block.
        val prk = hmac(if (salt.isEmpty()) ZERO32 else salt, ikm)
        return hmac(prk, utf8(info) + byteArrayOf(1))
    }

    private fun gcm(key: ByteArray, nonce: ByteArray, data: ByteArray,
                    aad: ByteArray, decrypt: Boolean): ByteArray {
        // Encrypting appends a 128-bit tag to the ciphertext. Decrypting throws if the key, nonce,
        // AAD or data differ from what was sealed. The 32-byte HKDF keys used here select AES-256.
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(
            if (decrypt) Cipher.DECRYPT_MODE else Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, nonce),
        )
        c.updateAAD(aad)
        return c.doFinal(data)
    }

    // ── device keys ───────────────────────────────────────────────────────
    class DeviceKey(val priv: PrivateKey, val pub: ByteArray) {
        fun privBytes(): ByteArray = priv.encoded   // PKCS8 DER
    }

    fun newDeviceKey(): DeviceKey {
        val g = KeyPairGenerator.getInstance("EC")
        g.initialize(ECGenParameterSpec("secp256r1"), rng)
        val kp = g.generateKeyPair()
        // The public key is kept as a 65-byte uncompressed point, 0x04 || X || Y, the only form
        // pubFromRaw accepts.
        return DeviceKey(kp.private, rawPub(kp.public as ECPublicKey))
    }

    fun loadDeviceKey(privPkcs8: ByteArray, pub: ByteArray): DeviceKey {
        val priv = KeyFactory.getInstance("EC")
            .generatePrivate(PKCS8EncodedKeySpec(privPkcs8))
        return DeviceKey(priv, pub)
    }

    private fun fixed32(v: BigInteger): ByteArray {
        // toByteArray is minimal two's complement. A coordinate with its top bit set gains a
        // leading 0x00 (33 bytes, trimmed below), and a small one is shorter and gets left-padded
        // with zeros.
        val b = v.toByteArray()
        return when {
            b.size == 32 -> b
            b.size > 32 -> b.copyOfRange(b.size - 32, b.size)
            else -> ByteArray(32 - b.size) + b
        }
    }

    private fun rawPub(k: ECPublicKey): ByteArray =
        byteArrayOf(4) + fixed32(k.w.affineX) + fixed32(k.w.affineY)

    private fun pubFromRaw(raw: ByteArray): ECPublicKey {
        // X and Y are read as unsigned big-endian. Any other length or leading byte throws
        // IllegalArgumentException.
        require(raw.size == 65 && raw[0] == 4.toByte()) { "pub" }
        val pt = ECPoint(
            BigInteger(1, raw.copyOfRange(1, 33)),
            BigInteger(1, raw.copyOfRange(33, 65)),
        )
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(pt, params)) as ECPublicKey
    }

    private fun ecdh(priv: PrivateKey, pubRaw: ByteArray): ByteArray {
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(priv)
        ka.doPhase(pubFromRaw(pubRaw), true)
        val s = ka.generateSecret()
        // Normalises the secret to 32 bytes whenever the provider returns a different length.
        return if (s.size == 32) s else fixed32(BigInteger(1, s))
    }

    // ── fingerprints / invite proof ───────────────────────────────────────
    /** 6-digit safety number, formatted as "123 456". */
    fun safetyCode(pub: ByteArray): String {
        val h = sha256(utf8("rasidum/safety/v1") + pub)
        // Reads the first 4 hash bytes as an unsigned big-endian 32-bit value, held in a Long so
        // it stays non-negative.
        val n = ((h[0].toLong() and 0xff) shl 24) or
            ((h[1].toLong() and 0xff) shl 16) or
            ((h[2].toLong() and 0xff) shl 8) or
            (h[3].toLong() and 0xff)
        // Example: n = 4,000,123 gives 123 after the modulo, padded to "000123" and shown as "000
        // 123".
        val six = (n % 1_000_000).toString().padStart(6, '0')
        return six.substring(0, 3) + " " + six.substring(3)
    }

    /** Emoji safety: 4 symbols, identical on both ends (different domain
     *  from safetyCode so the two codes are independent). */
    fun safetyPics(pub: ByteArray): List<String> {
        val h = sha256(utf8("rasidum/safety-pic/v1") + pub)
        // Takes 24 hash bits and splits them into four 6-bit indexes via shifts 18, 12, 6 and 0.
        // Each index picks one of the 64 PICS.
        val n = ((h[0].toInt() and 0xff) shl 16) or
            ((h[1].toInt() and 0xff) shl 8) or (h[2].toInt() and 0xff)
        return listOf(18, 12, 6, 0).map { PICS[(n shr it) and 63] }
    }

    // 64 emoji, one per 6-bit value.
    val PICS = listOf(
        "🍎", "🍌", "🍇", "🍉", "🍓", "🍒", "🍋", "🥕",
        "🌽", "🍞", "🥚", "🧀", "🍕", "🍦", "🍪", "🎂",
        "🐶", "🐱", "🐭", "🐰", "🦊", "🐻", "🐼", "🐯",
        "🦁", "🐮", "🐔", "🐧", "🐦", "🐟", "🐢", "🐝",
        "🌞", "🌙", "⭐", "🌈", "🎈", "🎁", "🔥", "💧",
        "🌳", "🌸", "🌻", "🍀", "🌵", "🐫", "🌊", "🐴",
        "⚽", "🏀", "🦋", "🐘", "📚", "🐞", "🔑", "🔔",
        "🚗", "🚲", "🚌", "🚀", "⌚", "🐑", "🏠", "🦒",
    )

    /**
     * HMAC of the labelled public key under the invite secret, cut to 16 bytes, which encodes to
     * 22 Base64url characters.
     */
    fun inviteProof(secret: ByteArray, pub: ByteArray): String =
        b64u(hmac(secret, utf8("rasidum/invite/v1") + pub).copyOf(16))

    /**
     * The first 8 hash bytes, as 16 hex characters.
     */
    fun keyId(fk: ByteArray): String =
        hex(sha256(utf8("rasidum/kid/v1") + fk)).substring(0, 16)

    // ── wrap family key for one device ────────────────────────────────────
    fun wrap(fk: ByteArray, devPub: ByteArray): String {
        // Needs a 32-byte fk and a 65-byte raw device key, otherwise it throws.
        require(fk.size == 32 && devPub.size == 65)
        val eph = newDeviceKey()
        val shared = ecdh(eph.priv, devPub)
        // The salt is ephPub || devPub, and unwrap must rebuild it in that same order. A fresh
        // ephemeral key per call means each wrap gets its own KEK.
        val kek = hkdf(shared, eph.pub + devPub, "rasidum/wrap/v1")
        val nonce = rnd(12)
        val ctRaw = gcm(kek, nonce, fk, utf8("rasidum/wrap/v1"), false)
        // The blob is 65 (ephPub) + 12 (nonce) + 48 (32 fk + 16 tag) = 125 bytes.
        return "W1." + b64u(eph.pub + nonce + ctRaw)
    }

    fun unwrap(w: String, me: DeviceKey): ByteArray {
        require(w.startsWith("W1.")) { "format" }
        val blob = unb64u(w.substring(3))
        // Splits the blob at offsets 65 and 77. Under a different device key or with altered
        // bytes, GCM throws rather than returning a key.
        require(blob.size == 125) { "size" }
        val ephPub = blob.copyOfRange(0, 65)
        val nonce = blob.copyOfRange(65, 77)
        val ctRaw = blob.copyOfRange(77, blob.size)
        val shared = ecdh(me.priv, ephPub)
        val kek = hkdf(shared, ephPub + me.pub, "rasidum/wrap/v1")
        return gcm(kek, nonce, ctRaw, utf8("rasidum/wrap/v1"), true)
    }

    // ── family-key sealed data blobs ──────────────────────────────────────
    private fun dataKey(fk: ByteArray) = hkdf(fk, ZERO32, "rasidum/data/v1")

    fun seal(fk: ByteArray, ctx: String, obj: JSONObject): String =
        sealBytes(fk, ctx, utf8(obj.toString()))

    /** Seal raw bytes with the same fk/ctx AEAD as [seal]. */
    fun sealBytes(fk: ByteArray, ctx: String, plain: ByteArray): String {
        val nonce = rnd(12)
        // ctx is bound as AAD, so a blob opens only with the same ctx string it was sealed under.
        // The key comes from dataKey, a labelled derivation of fk rather than fk itself.
        val ct = gcm(dataKey(fk), nonce, plain, utf8(ctx), false)
        return "E1." + b64u(nonce + ct)
    }

    fun openText(fk: ByteArray, ctx: String, blob: String?): String? {
        if (blob == null) return null
        // Any failure (unknown prefix, bad Base64, wrong key or ctx) returns null instead of
        // throwing.
        return try {
            when {
                blob.startsWith("E1.") -> {
                    val raw = unb64u(blob.substring(3))
                    // 29 is the 12-byte nonce plus the 16-byte tag plus at least one ciphertext
                    // byte.
                    if (raw.size < 29) return null
                    String(gcm(dataKey(fk), raw.copyOfRange(0, 12),
                        raw.copyOfRange(12, raw.size), utf8(ctx), true))
                }
                else -> null
            }
        } catch (e: Exception) { null }
    }

    /**
     * Also returns null when the plaintext is not a JSON object.
     */
    fun open(fk: ByteArray, ctx: String, blob: String?): JSONObject? =
        openText(fk, ctx, blob)?.let { runCatching { JSONObject(it) }.getOrNull() }

    // ── compact 16-byte location blob ─────────────────────────────────────
    // Big-endian >iihBiB: lat*1e5, lng*1e5, acc (clamped 0..65535),
    // bat (255 = unknown, capped 254), t as int32, sos.
    fun pack16(lat: Double, lng: Double, acc: Int, bat: Int, t: Long, sos: Boolean): ByteArray =
        ByteBuffer.allocate(16)
            .putInt(Math.round(lat * 1e5).toInt())
            .putInt(Math.round(lng * 1e5).toInt())
            .putShort(acc.coerceIn(0, 65535).toShort())
            .put((if (bat < 0) 255 else bat.coerceAtMost(254)).toByte())
            .putInt(t.toInt())
            .put((if (sos) 1 else 0).toByte())
            .array()

    // ── SMS ───────────────────────────────────────────────────────────────
    /** HMAC key for the SMS auth tag, derived from the device token. */
    fun smsAuthKey(token: String) = hmac(utf8(token), utf8("rasidum/sms-auth/v1"))

    fun buildSms(
        fk: ByteArray, code: String, token: String,
        lat: Double, lng: Double, acc: Int, bat: Int, t: Long, sos: Boolean,
        nonce: ByteArray? = null,
    ): String {
        // The header holds t as int32 plus the sos byte. It travels in clear but is bound into the
        // AAD together with code.
        val hdr = ByteBuffer.allocate(5).putInt(t.toInt()).put((if (sos) 1 else 0).toByte()).array()
        // A nonce passed by the caller replaces the random one.
        val n = nonce ?: rnd(12)
        val aad = utf8("RSD4 $code") + hdr
        val key = hkdf(fk, ZERO32, "rasidum/sms/v1")
        val ct = gcm(key, n, pack16(lat, lng, acc, bat, t, sos), aad, false)
        // The tag is an HMAC under the token-derived key over the AAD, nonce and ciphertext, cut
        // to 10 bytes. The payload is 5 + 12 + 32 (16 packed + 16 GCM tag) + 10 = 59 bytes, which
        // is 79 Base64url characters.
        val tag = hmac(smsAuthKey(token), aad + n + ct).copyOfRange(0, 10)
        return "RSD4 $code " + b64u(hdr + n + ct + tag)
    }

    // ── recovery kit ──────────────────────────────────────────────────────
    fun recoveryBytes(code: String): ByteArray? {
        // Upper-cases the code and drops everything but A-Z and 0-9, so typed spaces and dashes
        // are ignored. Exactly 32 symbols, all in B32, must remain, otherwise the result is null.
        val s = code.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }
        if (s.length != 32) return null
        val out = ByteArray(20); var bit = 0
        for (c in s) {
            val v = B32.indexOf(c); if (v < 0) return null
            for (bpos in 4 downTo 0) {
                // Writes each symbol's 5 bits most-significant first, where bit 0 is the top bit
                // of byte 0. For example, 'A' (index 0) adds 00000 and '9' (index 31) adds 11111.
                if ((v shr bpos) and 1 == 1) out[bit shr 3] = (out[bit shr 3].toInt() or (1 shl (7 - (bit and 7)))).toByte()
                bit++
            }
        }
        return out
    }

    fun openRecovery(blob: String, code: String, uid: Int): ByteArray? = runCatching {
        // A malformed code makes !! throw, and that failure, like bad Base64 or a GCM mismatch,
        // becomes null.
        val ikm = recoveryBytes(code)!!
        val raw = unb64u(blob.removePrefix("R1."))
        // The R1. prefix is optional. Because uid is in the AAD, a blob opens only for the uid it
        // was sealed with.
        gcm(
            hkdf(ikm, ZERO32, "rasidum/recovery/v1"),
            raw.copyOfRange(0, 12), raw.copyOfRange(12, raw.size),
            utf8("rasidum/recovery/v1:$uid"), true,
        )
    }.getOrNull()
}
