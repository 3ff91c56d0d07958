/*
 * Checks the rules the app's jobs rely on, each test on a fresh Robolectric application with one
 * Store over its preferences. E2E cases go from encoding up to wrapped keys, sealed JSON, SMS text
 * and recovery kits, and later blocks reuse E2E to make keys for Keys and Store. Keys is driven
 * only through Store fields (e2eWrapped, e2eKid, parentUid), so each step sets those fields and
 * then reads familyKey. Store cases check caps and clamps with exact counts, and Diag.why is
 * checked on a nested exception.
 */
package af.rasidum.app

import android.content.Context
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the jobs rest on: E2E, Keys, Store and Diag. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = Store(app)

    /**
     * Drops whatever Keys keeps in memory, so a key from an earlier test cannot answer for this
     * one; the device-key check repeats the same call to show the key comes back from the Store.
     */
    @Before fun fresh() = Keys.forget()

    @Test fun e2e_encodingWrapSealCodesSmsRecovery() {
        val bytes = byteArrayOf(-5, -1, -65, 1)
        // Lengths 0 to 4 cover every remainder mod 3. The expected strings have no '=' and use '-'
        // and '_', so b64u is the unpadded URL-safe form.
        assertEquals(listOf("", "-w", "-_8", "-_-_", "-_-_AQ"), (0..4).map { E2E.b64u(bytes.copyOf(it)) })
        for (n in 0..4) assertArrayEquals(bytes.copyOf(n), E2E.unb64u(E2E.b64u(bytes.copyOf(n))))
        // Padding and the standard alphabet's '+' and '/' are refused with
        // IllegalArgumentException, not skipped.
        for (bad in listOf("ab=", "a+b", "a/b")) assertThrows(IllegalArgumentException::class.java) { E2E.unb64u(bad) }

        val fk = E2E.rnd(32)
        val me = E2E.newDeviceKey()
        val w = E2E.wrap(fk, me.pub)
        assertArrayEquals(fk, E2E.unwrap(w, me))
        assertThrows(Exception::class.java) { E2E.unwrap(w, E2E.newDeviceKey()) }
        // Five characters from the end, so the final character, whose low bits may be unused, is
        // not the one changed. Swapping in 'B' for 'A' and 'A' for anything else always changes
        // the text, and unwrap must then throw.
        val i = w.length - 5
        assertThrows(Exception::class.java) {
            E2E.unwrap(w.replaceRange(i, i + 1, if (w[i] == 'A') "B" else "A"), me)
        }

        // The label is bound into the seal: another label or another key gives null from open
        // rather than an exception.
        val blob = E2E.seal(fk, "loc:7:1", JSONObject().put("lat", 1.5))
        assertEquals(1.5, E2E.open(fk, "loc:7:1", blob)!!.getDouble("lat"), 0.0)
        assertNull(E2E.open(fk, "loc:7:2", blob))
        assertNull(E2E.open(E2E.rnd(32), "loc:7:1", blob))
        // An empty sealed payload comes back from openText as null, not as an empty string.
        assertNull(E2E.openText(fk, "c", E2E.sealBytes(fk, "c", ByteArray(0))))

        assertTrue(Regex("\\d{3} \\d{3}").matches(E2E.safetyCode(me.pub)))
        assertEquals(64, E2E.PICS.toSet().size)
        assertEquals(4, E2E.safetyPics(me.pub).count { it in E2E.PICS })
        assertTrue(Regex("[0-9a-f]{16}").matches(E2E.keyId(fk)))

        val nonce = E2E.rnd(12)
        // The nonce is fixed, so the same inputs must give the same text.
        val sms = { token: String -> E2E.buildSms(fk, "AB12", token, 34.5, 69.1, 8, 70, 1_790_000_000, false, nonce) }
        val a = sms("tok-1")
        assertTrue(a.startsWith("RSD4 AB12 "))
        // The body after the 10-character prefix is exactly 79 characters long.
        assertEquals(79, a.length - "RSD4 AB12 ".length)
        assertEquals(a, sms("tok-1"))
        val b = sms("tok-2")
        assertNotEquals(a, b)
        // Changing only the token leaves the first 64 body characters alike, so the token affects
        // only the tail.
        assertEquals(a.take(10 + 64), b.take(10 + 64))

        val code = "ABCD EFGH-JKLM npqr STUV WXYZ 2345 6789"
        // The 32 letters and digits give 20 bytes, that is 5 bits each. The next check shows that
        // spaces, hyphens and lower case are ignored.
        val ikm = E2E.recoveryBytes(code)!!
        assertEquals(20, ikm.size)
        assertArrayEquals(ikm, E2E.recoveryBytes(code.uppercase().filter { it.isLetterOrDigit() }))
        assertNull(E2E.recoveryBytes(code.drop(1)))
        // A code with 'I' in place of 'A' is refused.
        assertNull(E2E.recoveryBytes(code.replace('A', 'I')))
        // Builds a kit by hand in the form openRecovery must read: "R1." plus b64u of the 12-byte
        // IV followed by the AES-GCM output. The key comes from hkdf of the code's bytes with the
        // recovery label, and the AAD is that label plus ":42", so a wrong code or any number
        // other than 42 gives null.
        val iv = E2E.rnd(12)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(E2E.hkdf(ikm, ByteArray(32), "rasidum/recovery/v1"), "AES"),
            GCMParameterSpec(128, iv))
        c.updateAAD(E2E.utf8("rasidum/recovery/v1:42"))
        val kit = "R1." + E2E.b64u(iv + c.doFinal(fk))
        assertArrayEquals(fk, E2E.openRecovery(kit, code, 42))
        assertNull(E2E.openRecovery(kit, code.replace('B', 'C'), 42))
        assertNull(E2E.openRecovery(kit, code, 43))
    }

    @Test fun keys_deviceKeyKept_familyKeyChecked_configAndParentRules() {
        // The device key is kept in the Store: after forget, the same public key comes back.
        val pub = Keys.pubB64(store)
        Keys.forget()
        assertEquals(pub, Keys.pubB64(store))

        val fk = E2E.rnd(32)
        store.e2eWrapped = E2E.wrap(fk, E2E.newDeviceKey().pub)
        // A wrap made for another device's key gives null, not an exception.
        assertNull(Keys.familyKey(store))
        store.e2eWrapped = E2E.wrap(fk, Keys.device(store).pub)
        // A key id that does not match the unwrapped key makes familyKey refuse it. An empty id,
        // below, skips that check.
        store.e2eKid = "0000000000000000"
        assertNull(Keys.familyKey(store))
        store.e2eKid = E2E.keyId(fk)
        assertArrayEquals(fk, Keys.familyKey(store))
        val fk2 = E2E.rnd(32)
        store.e2eKid = ""
        store.e2eWrapped = E2E.wrap(fk2, Keys.device(store).pub)
        assertArrayEquals(fk2, Keys.familyKey(store))

        val e2e = { w: Any?, device: Int -> JSONObject().put("e2e", JSONObject().put("device", device).put("wrapped", w)) }
        // A wrap in an unknown form does not replace the key already held.
        Keys.onConfig(store, e2e("X1.abc", 5))
        assertArrayEquals(fk2, Keys.familyKey(store))
        // A null wrap clears the key only when device is not 0: device 0 keeps it, device 5
        // empties e2eWrapped.
        Keys.onConfig(store, e2e(JSONObject.NULL, 0))
        assertArrayEquals(fk2, Keys.familyKey(store))
        Keys.onConfig(store, e2e(JSONObject.NULL, 5))
        assertEquals("", store.e2eWrapped)
        assertNull(Keys.familyKey(store))

        // A failed unwrap leaves parentUid at 0. A successful one stores the uid and the key's id.
        assertNull(Keys.unwrapForParent(store, E2E.wrap(fk, E2E.newDeviceKey().pub), 9))
        assertEquals(0, store.parentUid)
        assertArrayEquals(fk, Keys.unwrapForParent(store, E2E.wrap(fk, Keys.device(store).pub), 9))
        assertEquals(9, store.parentUid)
        assertEquals(E2E.keyId(fk), store.e2eKid)
    }

    private fun pt(t: Int) = JSONObject().put("t", t)

    @Test fun store_queueAndEventCaps() {
        // 3005 points are capped at 3000 by dropping the oldest five. dropFromQueue matches on
        // each point's "t".
        store.saveQueue((0 until 3005).map(::pt))
        val q = store.queue()
        assertEquals(3000, q.size)
        assertEquals(5, q.first().getInt("t"))
        store.dropFromQueue(setOf(5L, 6L))
        assertEquals(7, store.queue().first().getInt("t"))

        // 502 events are capped at 500, oldest first out. dropEvents removes from the front and
        // accepts a count larger than the list.
        repeat(502) { store.addEvent(pt(it)) }
        assertEquals(500, store.events().size)
        assertEquals(2, store.events().first().getInt("t"))
        store.dropEvents(10)
        assertEquals(12, store.events().first().getInt("t"))
        store.dropEvents(1000)
        assertTrue(store.events().isEmpty())
    }

    @Test fun store_todaysDistance() {
        val lat = { m: Double -> 34.5 + m / 111_000 }
        // Moves north in metres, at about 111 km per degree of latitude. Only the 40 m step
        // counts, so the total after these five points is 40.
        store.addDistance(lat(0.0), 69.1, 150)           // inaccurate: no anchor
        store.addDistance(lat(500.0), 69.1, 10)          // anchor
        store.addDistance(lat(525.0), 69.1, 10)          // within the 30 m floor
        store.addDistance(lat(540.0), 69.1, 10)          // 40 m: counts
        store.addDistance(lat(595.0), 69.1, 50)          // 55 m < 50 + 10 m accuracy
        val first = store.todayMeters
        assertEquals(40.0, first, 1.0)
        store.addDistance(lat(25_540.0), 69.1, 10)       // a jump: not counted, anchor moves
        store.addDistance(lat(25_640.0), 69.1, 10)       // 100 m from the new anchor
        assertEquals(first + 100, store.todayMeters, 1.0)

        // Puts an old-day plain record in place of the sealed one. Its 900 m must not count today,
        // and the next point only sets the anchor.
        app.getSharedPreferences("rasidum", Context.MODE_PRIVATE).edit().remove("dist_today_enc")
            .putString("dist_today", JSONObject().put("day", "2000-01-01").put("m", 900).put("lat", 34.5)
                .put("lng", 69.1).toString()).commit()
        assertEquals(0.0, store.todayMeters, 0.0)
        store.addDistance(lat(5000.0), 69.1, 10)          // first fix of the day: anchor only
        assertEquals(0.0, store.todayMeters, 0.0)
    }

    @Test fun store_applyConfigClamps_unpairKeeps() {
        // Values past the limits are clamped: low_battery to 50, interval to 120, sms_interval to
        // 5. walk_until is read as seconds (1000 gives 1,000,000 ms), and "yes" counts as locked.
        store.applyConfig(JSONObject().put("low_battery", 90).put("interval", 500).put("sms_interval", 1)
            .put("walk_until", 1000).put("locked", "yes"))
        assertEquals(50, store.lowBattery)
        assertEquals(120, store.intervalMin)
        assertEquals(5, store.smsIntervalMin)
        assertEquals(1_000_000L, store.walkUntil)
        assertTrue(store.locked)
        store.applyConfig(JSONObject().put("low_battery", 1).put("interval", 0).put("sms_interval", 9999))
        // The lower limits are 5, 1 and 5 and the upper limit of sms_interval is 720.
        assertEquals(listOf(5, 1, 720), listOf(store.lowBattery, store.intervalMin, store.smsIntervalMin))
        // Keys are applied in order until one fails: low_battery becomes 30, the bad interval
        // throws, and sms_interval keeps 720.
        assertThrows(JSONException::class.java) {
            store.applyConfig(JSONObject().put("low_battery", 30).put("interval", "often").put("sms_interval", 60))
        }
        assertEquals(30, store.lowBattery)
        assertEquals(720, store.smsIntervalMin)

        store.server = "https://family.example/"; store.lang = "ps"; store.role = "child"; store.introSeen = true
        store.token = "tok-1"; store.name = "Sara"
        val pub = Keys.pubB64(store)
        // unpair clears pairing and name but keeps server, language, role and the intro flag. It
        // also makes a new device key.
        store.unpair()
        assertFalse(store.paired)
        assertEquals("", store.name)
        assertEquals(listOf("https://family.example/", "ps", "child"), listOf(store.server, store.lang, store.role))
        assertTrue(store.introSeen)
        assertNotEquals(pub, Keys.pubB64(store))
    }

    @Test fun diag_whyNamesTheRootCause() {
        assertEquals("", Diag.why(null))
        val root = IllegalStateException("x".repeat(200))
        // Only the root cause is named: its simple class name and its message cut to 140
        // characters, after a newline and in parentheses. The outer message is left out.
        assertEquals("\n(IllegalStateException: ${"x".repeat(140)})", Diag.why(RuntimeException("outer", root)))
    }
}
