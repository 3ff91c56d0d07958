/*
 * Keeps the app's settings and small data sets in one private SharedPreferences file, with each
 * property reading and writing its own key. Values that go through sget/sset, and the token, are
 * sealed by Vault under a key with an _enc suffix. A plain value found under the bare key is
 * sealed and moved there on its first read. Lists such as the point queue, the event log, the
 * number list and today's distance are kept as JSON text and rewritten whole on every change.
 * applyConfig copies a server configuration into these properties, and unpair clears the file but
 * keeps server, lang, role and introSeen.
 */
package af.rasidum.app

import android.content.Context
import android.location.Location
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

class Store(val ctx: Context) {
    /**
     * Every property below shares this single file, so keys must stay unique across the class, and
     * unpair's clear affects all of them at once.
     */
    private val prefs = ctx.applicationContext.getSharedPreferences("rasidum", Context.MODE_PRIVATE)

    // Versleuteld at-rest via Vault. Oude onversleutelde waarden worden bij
    // het lezen alsnog versleuteld opgeslagen.
    private fun sget(key: String, def: String = ""): String {
        // An _enc value takes precedence over a plain one. If Vault.open yields null for it, the
        // caller's default is returned and the plain key is not consulted.
        prefs.getString("${key}_enc", null)?.let { return Vault.open(it) ?: def }
        // This handles a legacy plain value. It is sealed and moved to the _enc key with an
        // asynchronous apply, and the plain text is returned. If sealing yields null, the value
        // stays plain and migration is retried on a later read.
        prefs.getString(key, null)?.let { old ->
            Vault.seal(old)?.let { prefs.edit().putString("${key}_enc", it).remove(key).apply() }
            return old
        }
        // With neither key present, the default is returned. Most callers use "", while numbers,
        // parents and place_state pass "[]" or "{}".
        return def
    }

    private fun sset(key: String, v: String?) {
        // Both keys are removed first, so a value never exists under both names. A null or empty v
        // therefore only deletes, and later reads return the default.
        val e = prefs.edit().remove(key).remove("${key}_enc")
        if (!v.isNullOrEmpty()) Vault.seal(v)?.let { e.putString("${key}_enc", it) }
                ?: e.putString(key, v)  // fallback: onversleuteld (sleutelopslag faalt)
        // commit writes synchronously, unlike the apply used by most plain setters, so the value
        // is on disk when sset returns.
        e.commit()
    }

    /**
     * The same default URL is returned both when the key is absent and when it reads back as null.
     */
    var server: String
        get() = prefs.getString("server", "https://server.example/Demo/") ?: "https://server.example/Demo/"
        set(v) = prefs.edit().putString("server", v).apply()
    /** Gezins-toestemming gegeven. Bestaande gekoppelde gebruikers worden
     *  standaard als akkoord beschouwd. */
    var consentAccepted: Boolean
        get() = prefs.getBoolean("consent_accepted", paired)
        set(v) = prefs.edit().putBoolean("consent_accepted", v).apply()
    var token: String?
        get() {
            // This follows the same pattern as sget, but returns null instead of a default. A
            // sealed token that fails to open therefore makes paired false.
            prefs.getString("token_enc", null)?.let { return Vault.open(it) }
            // A plain legacy token is moved to token_enc on read, provided sealing succeeds.
            prefs.getString("token", null)?.let { old ->
                Vault.seal(old)?.let { prefs.edit().putString("token_enc", it).remove("token").apply() }
                return old
            }
            return null
        }
        set(v) = prefs.edit().remove("token").remove("token_enc").apply {
            // The inner apply is Kotlin's scope function on the editor, and the trailing apply()
            // is the editor's asynchronous write. Unlike sset, an empty token is still stored;
            // only null clears it.
            if (v != null) Vault.seal(v)?.let { putString("token_enc", it) }
                    ?: putString("token", v)
        }.apply()
    // SMS-code; null wanneer niet ingesteld.
    var smsCode: String?
        get() = sget("sms_code").takeIf { it.isNotEmpty() }
        set(v) = sset("sms_code", v)
    var name: String
        get() = sget("name")
        set(v) = sset("name", v)
    /**
     * "" means no language has been stored. unpair carries this value across its clear.
     */
    var lang: String
        get() = prefs.getString("lang", "") ?: ""
        set(v) = prefs.edit().putString("lang", v).apply()

    // Eigen locatie delen aan/uit (standaard aan).
    var sharing: Boolean
        get() = prefs.getBoolean("sharing", true)
        set(v) = prefs.edit().putBoolean("sharing", v).apply()
    var pendingEvent: String  // openstaande gebeurtenis, "" = geen
        get() = prefs.getString("pending_event", "") ?: ""
        set(v) = prefs.edit().putString("pending_event", v).apply()
    /**
     * Only the setter clamps. 0 is saved as 1 and 500 as 120, and the default 5 is returned until
     * a value is written.
     */
    var intervalMin: Int
        get() = prefs.getInt("interval", 5)
        set(v) = prefs.edit().putInt("interval", v.coerceIn(1, 120)).apply()

    // SMS-terugval: hoe vaak en wanneer we voor het laatst stuurden.
    var smsIntervalMin: Int
        get() = prefs.getInt("sms_interval", 30)
        set(v) = prefs.edit().putInt("sms_interval", v.coerceIn(5, 720)).apply()
    var lastSmsAt: Long
        get() = prefs.getLong("last_sms", 0L)
        set(v) = prefs.edit().putLong("last_sms", v).apply()

    /** Tijdstip (ms) van de laatste GPS-fix. */
    var lastFixAt: Long
        get() = prefs.getLong("last_fix", 0L)
        set(v) = prefs.edit().putLong("last_fix", v).apply()
    /** Hoe de laatste positie werd verzonden. */
    var lastSentVia: String
        get() = prefs.getString("last_via", "") ?: ""
        set(v) = prefs.edit().putString("last_via", v).apply()
    var lastSentAt: Long
        get() = prefs.getLong("last_sent", 0L)
        set(v) = prefs.edit().putLong("last_sent", v).apply()
    /** Tot wanneer sneller volgen (epoch-ms). */
    var liveUntil: Long
        get() = prefs.getLong("live_until", 0L)
        set(v) = prefs.edit().putLong("live_until", v).apply()
    /** Tot wanneer SOS actief is (epoch-ms). */
    var sosUntil: Long
        get() = prefs.getLong("sos_until", 0L)
        set(v) = prefs.edit().putLong("sos_until", v).apply()
    var mode: String
        get() = prefs.getString("mode", "") ?: ""
        set(v) = prefs.edit().putString("mode", v).apply()
    /**
     * Stored sealed as a JSON array string. Text that does not parse reads as an empty list, and
     * an empty list is written as "[]", which sset keeps.
     */
    var numbers: List<String>          // nummerlijst (versleuteld)
        get() = runCatching { JSONArray(sget("numbers", "[]")) }.getOrDefault(JSONArray())
            .let { a -> (0 until a.length()).map { a.getString(it) } }
        set(v) = sset("numbers", JSONArray(v).toString())
    /**
     * Derived rather than stored. It is also the default of consentAccepted, so pairing implies
     * consent until consent is written explicitly.
     */
    val paired get() = token != null
    // Rechten die al gevraagd zijn.
    var askedPerms: Set<String>
        get() = prefs.getStringSet("asked_perms", emptySet())?.toSet() ?: emptySet()
        set(v) = prefs.edit().putStringSet("asked_perms", v).apply()
    var smsSkipped: Boolean
        get() = prefs.getBoolean("sms_skipped", false)
        set(v) = prefs.edit().putBoolean("sms_skipped", v).apply()
    var manualPending: Boolean
        get() = prefs.getBoolean("manual_pending", false)
        set(v) = prefs.edit().putBoolean("manual_pending", v).apply()

    // Standaard vergrendeld.
    var locked: Boolean
        get() = prefs.getBoolean("locked", true)
        set(v) = prefs.edit().putBoolean("locked", v).apply()
    var pendingRequest: String
        get() = prefs.getString("pending_request", "") ?: ""
        set(v) = prefs.edit().putString("pending_request", v).apply()

    // Gezet vanuit de serverconfiguratie ("pending").
    var waitingRequest: String
        get() = prefs.getString("waiting_request", "") ?: ""
        set(v) = prefs.edit().putString("waiting_request", v).apply()
    // Gezet vanuit de serverconfiguratie ("safe").
    var safe: Boolean
        get() = prefs.getBoolean("safe", false)
        set(v) = prefs.edit().putBoolean("safe", v).apply()
    // Webfilter aan/uit.
    var filterOn: Boolean
        get() = prefs.getBoolean("filter_on", false)
        set(v) = prefs.edit().putBoolean("filter_on", v).apply()
    /**
     * -1 is returned until a status is written, which keeps it apart from any status value that
     * has been reported.
     */
    var filterReported: Int        // laatst gemelde filterstatus
        get() = prefs.getInt("filter_reported", -1)
        set(v) = prefs.edit().putInt("filter_reported", v).apply()
    /**
     * Sites are stored one per line in a single sealed string. Blank lines are dropped, and an
     * empty list becomes empty text, which sset stores as nothing.
     */
    @Synchronized fun getBlockedSites(): List<String> =
        sget("blocked").split('\n').filter { it.isNotEmpty() }
    @Synchronized fun setBlockedSites(v: List<String>) = sset("blocked", v.joinToString("\n"))
    /**
     * Reads as "[]" when nothing is stored or the sealed value cannot be opened.
     */
    var parentsJson: String            // ouders (JSON-array)
        get() = sget("parents", "[]")
        set(v) = sset("parents", v)
    var usageSentAt: Long          // tijdstip van de laatste gebruiksmelding
        get() = prefs.getLong("usage_sent", 0L)
        set(v) = prefs.edit().putLong("usage_sent", v).apply()
    var myLabel: String
        get() = sget("my_label")
        set(v) = sset("my_label", v)
    var parentLocAt: Long          // tijdstip (epoch-ms) van de laatste ouderlocatie
        get() = prefs.getLong("parent_loc_at", 0L)
        set(v) = prefs.edit().putLong("parent_loc_at", v).apply()
    var lost: Boolean
        get() = prefs.getBoolean("lost", false)
        set(v) = prefs.edit().putBoolean("lost", v).apply()
    var lostMsg: String
        get() = sget("lost_msg")
        set(v) = sset("lost_msg", v)
    var lostPhone: String
        get() = sget("lost_phone")
        set(v) = sset("lost_phone", v)
    /**
     * Like filterReported and protectReported, this defaults to -1 before any value is written.
     */
    var lostReport: Int
        get() = prefs.getInt("lost_report", -1)
        set(v) = prefs.edit().putInt("lost_report", v).apply()
    var protectReported: Int
        get() = prefs.getInt("protect_reported", -1)
        set(v) = prefs.edit().putInt("protect_reported", v).apply()
    var wipeFailed: Boolean
        get() = prefs.getBoolean("wipe_failed", false)
        set(v) = prefs.edit().putBoolean("wipe_failed", v).apply()
    // Tot wanneer (epoch-ms); de serverconfiguratie levert seconden.
    var walkUntil: Long
        get() = prefs.getLong("walk_until", 0L)
        set(v) = prefs.edit().putLong("walk_until", v).apply()
    // Schermopname toegestaan tot (elapsedRealtime), samen met de bijbehorende boot.
    var shotUntilElapsed: Long
        get() = prefs.getLong("shot_until_el", 0L)
        set(v) = prefs.edit().putLong("shot_until_el", v).apply()
    /**
     * -1 until written; it pairs with shotUntilElapsed.
     */
    var shotBoot: Int
        get() = prefs.getInt("shot_boot", -1)
        set(v) = prefs.edit().putInt("shot_boot", v).apply()
    var introSeen: Boolean
        get() = prefs.getBoolean("intro_seen", false)
        set(v) = prefs.edit().putBoolean("intro_seen", v).apply()
    var role: String
        get() = prefs.getString("role", "") ?: ""
        set(v) = prefs.edit().putString("role", v).apply()
    var lastAlertId: Int
        get() = prefs.getInt("last_alert", -1)
        set(v) = prefs.edit().putInt("last_alert", v).apply()

    // Afgelegde afstand vandaag. Onnauwkeurige fixes (> 100 m) en verschuivingen
    // binnen de nauwkeurigheid worden genegeerd; sprongen van 20 km of meer tellen niet mee.
    @Synchronized
    fun addDistance(lat: Double, lng: Double, acc: Int) {
        // The day key uses the device's local date. On a new day the total restarts at 0 and the
        // stored point is dropped, so the first fix of the day only sets a starting position.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        var o = runCatching { JSONObject(sget("dist_today", "{}")) }.getOrDefault(JSONObject())
        if (o.optString("day") != day) o = JSONObject().put("day", day).put("m", 0.0)
        // A rejected fix returns before anything is saved, so a day rollover seen here is not
        // stored either. todayMeters still reports 0 for the new day.
        if (acc > 100) return
        if (o.has("lat")) {
            val step = FloatArray(1)
            Location.distanceBetween(o.getDouble("lat"), o.getDouble("lng"), lat, lng, step)
            // Moves shorter than 30 m, or shorter than both accuracies added together, return
            // without moving the stored point, so slow drift accumulates. With accuracy 10 on both
            // fixes the limit is 30 m. A first 15 m step is skipped, and the second, 30 m from the
            // stored point, counts.
            if (step[0] < max(30f, (acc + o.optInt("acc", 20)).toFloat())) return
            // A jump of 20 km or more adds nothing to the total but still becomes the new
            // reference point below.
            if (step[0] < 20_000f) o.put("m", o.optDouble("m", 0.0) + step[0])
        }
        // The accuracy is kept for the next comparison. A record stored without it is treated as
        // 20.
        o.put("lat", lat).put("lng", lng).put("acc", acc)
        sset("dist_today", o.toString())
    }

    val todayMeters: Double
        get() {
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            val o = runCatching { JSONObject(sget("dist_today", "{}")) }.getOrDefault(JSONObject())
            // Returns 0 whenever the stored record belongs to another day.
            return if (o.optString("day") == day) o.optDouble("m", 0.0) else 0.0
        }

    // Wachtrij van nog te versturen punten, begrensd op MAX_QUEUE.
    @Synchronized fun queue(): MutableList<JSONObject> {
        // Unparseable text yields an empty queue. The returned list is a fresh copy, so changes
        // persist only through saveQueue.
        val a = runCatching { JSONArray(sget("queue", "[]")) }.getOrDefault(JSONArray())
        return (0 until a.length()).map { a.getJSONObject(it) }.toMutableList()
    }
    @Synchronized fun saveQueue(list: List<JSONObject>) {
        // The oldest entries go first: a list of 3005 points keeps its last 3000.
        val capped = if (list.size > MAX_QUEUE) list.takeLast(MAX_QUEUE) else list
        // An empty queue deletes the stored keys rather than writing "[]".
        sset("queue", if (capped.isEmpty()) null else JSONArray(capped).toString())
    }
    /**
     * Synchronized methods lock this Store instance, so this read, add and write cannot interleave
     * with another queue method on the same object.
     */
    @Synchronized fun enqueue(pt: JSONObject) { val q = queue(); q.add(pt); saveQueue(q) }
    /**
     * Points are matched by their t value, so every point sharing a listed time is removed.
     */
    @Synchronized fun dropFromQueue(times: Set<Long>) =
        saveQueue(queue().filter { it.getLong("t") !in times })

    // Gebeurtenissenlog (laatste 500).
    @Synchronized fun events(): MutableList<JSONObject> {
        val a = runCatching { JSONArray(sget("events", "[]")) }.getOrDefault(JSONArray())
        return (0 until a.length()).map { a.getJSONObject(it) }.toMutableList()
    }
    @Synchronized fun addEvent(e: JSONObject) {
        // Only the newest 500 are kept, so a 501st event pushes out the oldest one.
        val l = events(); l.add(e); sset("events", JSONArray(l.takeLast(500)).toString())
    }
    @Synchronized fun dropEvents(n: Int) {
        val l = events()
        // Removes the n oldest entries from the front. When n covers the whole log, the stored log
        // is deleted.
        sset("events", if (l.size <= n) null else JSONArray(l.drop(n)).toString())
    }
    // End-to-end-sleutelgegevens.
    var e2eDevice: String
        get() = sget("e2e_dev")
        set(v) = sset("e2e_dev", v)
    /**
     * Written as given, without sealing, unlike e2eDevice above.
     */
    var e2eWrapped: String
        get() = prefs.getString("e2e_wrapped", "") ?: ""
        set(v) = prefs.edit().putString("e2e_wrapped", v).apply()
    var e2eKid: String
        get() = prefs.getString("e2e_kid", "") ?: ""
        set(v) = prefs.edit().putString("e2e_kid", v).apply()
    var e2eMember: Int
        get() = prefs.getInt("e2e_member", 0)
        set(v) = prefs.edit().putInt("e2e_member", v).apply()
    var e2eFamily: Int
        get() = prefs.getInt("e2e_fam", 0)
        set(v) = prefs.edit().putInt("e2e_fam", v).apply()
    var e2eDeviceId: Int
        get() = prefs.getInt("e2e_dev_id", 0)
        set(v) = prefs.edit().putInt("e2e_dev_id", v).apply()
    /**
     * Stored without sget/sset, so the value is kept exactly as passed. It defaults to "[]".
     */
    var placesEnc: String
        get() = prefs.getString("places_enc", "[]") ?: "[]"
        set(v) = prefs.edit().putString("places_enc", v).apply()
    /**
     * Sealed through sset; it reads as "{}" when nothing is stored.
     */
    var placeState: String
        get() = sget("place_state", "{}")
        set(v) = sset("place_state", v)
    var webCookies: String
        get() = sget("web_cookies")
        set(v) = sset("web_cookies", v)
    var lowBatSent: Boolean
        get() = prefs.getBoolean("lowbat_sent", false)
        set(v) = prefs.edit().putBoolean("lowbat_sent", v).apply()
    /**
     * The setter does not clamp; only applyConfig limits this to 5..50.
     */
    var lowBattery: Int
        get() = prefs.getInt("low_battery", 15)
        set(v) = prefs.edit().putInt("low_battery", v).apply()
    var parentUid: Int
        get() = prefs.getInt("parent_uid", 0)
        set(v) = prefs.edit().putInt("parent_uid", v).apply()
    var adult: Boolean
        get() = prefs.getBoolean("adult", false)
        set(v) = prefs.edit().putBoolean("adult", v).apply()
    var contact: String
        get() = prefs.getString("contact", "") ?: ""
        set(v) = prefs.edit().putString("contact", v).apply()
    var family: String
        get() = sget("family")
        set(v) = sset("family", v)
    /**
     * Hash and salt are stored as given, without sealing.
     */
    var pinHash: String
        get() = prefs.getString("pin_hash", "") ?: ""
        set(v) = prefs.edit().putString("pin_hash", v).apply()
    var pinSalt: String
        get() = prefs.getString("pin_salt", "") ?: ""
        set(v) = prefs.edit().putString("pin_salt", v).apply()
    /** Wrong PINs since the last unlock; commit() writes at once, so a force-close loses none. */
    var pinWrong: Int
        get() = prefs.getInt("pin_wrong", 0)
        set(v) { prefs.edit().putInt("pin_wrong", v).commit() }
    // PIN-wachttijd tot (elapsedRealtime), samen met de bijbehorende boot.
    var pinBlockedUntil: Long
        get() = prefs.getLong("pin_blocked_el", 0L)
        set(v) { prefs.edit().putLong("pin_blocked_el", v).commit() }
    /**
     * Written with commit, like pinWrong and pinBlockedUntil, so a running block survives an
     * immediate process kill. It defaults to -1 before any block.
     */
    var pinBlockedBoot: Int
        get() = prefs.getInt("pin_blocked_boot", -1)
        set(v) { prefs.edit().putInt("pin_blocked_boot", v).commit() }
    var updateCheckedAt: Long
        get() = prefs.getLong("upd_checked", 0L)
        set(v) = prefs.edit().putLong("upd_checked", v).apply()
    var updateRequired: Boolean
        get() = prefs.getBoolean("upd_required", false)
        set(v) = prefs.edit().putBoolean("upd_required", v).apply()
    var updateNotifiedCheck: Long
        get() = prefs.getLong("upd_notif_checked", 0L)
        set(v) = prefs.edit().putLong("upd_notif_checked", v).apply()

    var updateDismissed: Long
        get() = prefs.getLong("upd_dismissed", 0L)
        set(v) = prefs.edit().putLong("upd_dismissed", v).apply()

    var updateDismissedAt: Long
        get() = prefs.getLong("upd_dismissed_at", 0L)
        set(v) = prefs.edit().putLong("upd_dismissed_at", v).apply()

    var updateNotified: Long
        get() = prefs.getLong("upd_notified", 0L)
        set(v) = prefs.edit().putLong("upd_notified", v).apply()

    /** Past een serverconfiguratie toe. */
    fun applyConfig(j: JSONObject) {
        // Only keys present in j are applied; absent keys leave the stored values unchanged.
        if (j.has("family")) family = j.optString("family")
        // The server supplies seconds, so 90 is stored as 90000 ms.
        if (j.has("walk_until")) walkUntil = j.optLong("walk_until") * 1000
        if (j.has("shot")) ScreenGuard.allowFor(this, j.optLong("shot"))
        // If locked is present but not numeric, optInt falls back to 1 and the device stays
        // locked.
        if (j.has("locked")) locked = j.optInt("locked", 1) == 1
        if (j.has("adult")) adult = j.optInt("adult", 0) == 1
        if (j.has("contact")) contact = j.optString("contact")
        if (j.has("safe")) safe = j.optInt("safe", 0) == 1
        if (j.has("pending")) waitingRequest = j.optString("pending")
        // Out-of-range values are clamped: 3 becomes 5 and 80 becomes 50.
        if (j.has("low_battery")) lowBattery = j.optInt("low_battery", 15).coerceIn(5, 50)
        // Keys.onConfig runs after the fields above are stored and before the numbers and
        // intervals are applied.
        Keys.onConfig(this, j)
        // Only a JSON array replaces the list; an empty array leaves an empty list.
        j.optJSONArray("numbers")?.let { a -> numbers = (0 until a.length()).map { a.getString(it) } }
        // Both intervals go through the clamping setters, so an interval of 0 is saved as 1.
        if (j.has("interval")) intervalMin = j.getInt("interval")
        if (j.has("sms_interval")) smsIntervalMin = j.getInt("sms_interval")
    }

    fun unpair() {
        // Server, taal, rol en introSeen blijven bewaard; al het andere
        // (inclusief de sleutels via Keys.forget) wordt gewist.
        val server = this.server; val lang = this.lang; val role = this.role
        // These getters return defaults when nothing is stored, so an unset server is written back
        // explicitly as the default URL.
        val introSeen = this.introSeen
        // commit clears synchronously before the restores below. After this, token is null, so
        // paired and consentAccepted's default become false.
        prefs.edit().clear().commit()
        Keys.forget()
        this.server = server
        this.lang = lang
        this.role = role
        this.introSeen = introSeen
    }

    companion object {
        /**
         * saveQueue trims the queue to this many of the newest points.
         */
        const val MAX_QUEUE = 3000
    }
}
