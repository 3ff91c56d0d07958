/*
 * Drives the location job end to end under Robolectric: tick fakes a GPS position and battery
 * level, delivers an alarm to AlarmReceiver, starts any TrackerService it asked for and runs all
 * loopers. Family sets up a paired member with a config and records what reaches the server
 * (sent), which gives the checks on sealed points, events, SMS and the next alarm. Points and
 * events are opened with fam.fk under labels that carry Family.MEMBER and the second-based time,
 * so a wrong member or time makes open give null. The @After step destroys the last service built.
 */
package af.rasidum.app

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.SystemClock
import android.telephony.SmsManager
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class TrackerTest {
    private val app = RuntimeEnvironment.getApplication()
    private var service: ServiceController<TrackerService>? = null
    /**
     * Both getters ask for the shadow again on each use.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val sms get() = shadowOf(SmsManager.getDefault())

    @Before fun grant() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS)

    @After fun stop() { service?.destroy() }

    /** One alarm, as AlarmManager delivers it, with the device at [lat], [lng] at [t]. */
    private fun tick(lat: Double, t: Long, bat: Int = 80, lng: Double = 69.1) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                // Time in milliseconds from t in seconds. The elapsed-realtime stamp is taken from
                // the current clock.
                latitude = lat; longitude = lng; accuracy = 10f; time = t * 1000
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        shadowOf(app.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, bat)
        AlarmReceiver().onReceive(app, Intent())
        // Robolectric only records a started service, so the test builds TrackerService from that
        // intent and runs its start command.
        shadowOf(app).nextStartedService?.let {
            service = Robolectric.buildService(TrackerService::class.java, it).create().startCommand(0, 1)
        }
        // Runs every looper's queued work, so sending has finished before the checks.
        ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }
    }

    @Test fun tick_sendsSealedFixes_appliesConfig_setsNextAlarm() =
        Family { JSONObject().put("interval", 15) }.use { fam ->
            tick(34.50, T0)
            // 0.02 degrees of latitude is about 2224 m (0.02 × 111,200), which is what todayMeters
            // must hold.
            tick(34.52, T0 + 300)
            val points = fam.sent().getJSONArray("points")
            assertEquals(2, points.length())
            for ((i, lat) in listOf(34.50, 34.52).withIndex()) {
                val t = points.getJSONObject(i).getLong("t")
                assertEquals(T0 + 300 * i, t)
                // Each point opens only under "loc:<member>:<t>", with its plain "t" in seconds.
                val p = E2E.open(fam.fk, "loc:${Family.MEMBER}:$t", points.getJSONObject(i).getString("enc"))!!
                assertEquals(lat, p.getDouble("lat"), 1e-9)
                assertEquals(80, p.getInt("bat"))
            }
            val store = fam.store
            assertTrue(store.queue().isEmpty())
            assertEquals("data", store.lastSentVia)
            assertEquals((T0 + 300) * 1000, store.lastFixAt)
            assertEquals(2224.0, store.todayMeters, 10.0)
            assertEquals(15, store.intervalMin)
            // The next alarm is set 15 minutes ahead, from the interval in the config.
            assertEquals(SystemClock.elapsedRealtime() + 15 * 60_000L,
                alarms.peekNextScheduledAlarm()!!.triggerAtMs)
            val map = Robolectric.buildActivity(KidMapActivity::class.java).setup().get()
            // The map page's bridge answers "config" with the last position sent.
            val me = Family.bridge(shadowOf(map).contentView as WebView)("config", "{}").getJSONObject("me")
            assertEquals(34.52, me.getDouble("lat"), 1e-9)
        }

    @Test fun unpairedOrNotSharing_takesNoFix_sendsNothing_setsNoAlarm() {
        Family(paired = false).use { fam -> tick(34.5, T0); assertNothingDone(fam) }
        Family().use { fam -> fam.store.sharing = false; tick(34.5, T0); assertNothingDone(fam) }
    }

    private fun assertNothingDone(fam: Family) {
        assertEquals(0L, fam.store.lastFixAt)
        assertTrue(fam.store.queue().isEmpty())
        assertFalse(fam.sent().has("points"))
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test fun serverDown_keepsPoints_sendsOneSmsPerNumber_oncePerInterval() = Family().use { fam ->
        val store = fam.store
        store.smsCode = "K7Q2"
        store.numbers = listOf("+93700000001", "+93700000002")
        tick(34.50, T0)
        // While the server answers, no SMS is sent.
        assertNull(sms.lastSentTextMessageParams)
        // After close the next tick cannot send over data: the point stays queued and goes out by
        // SMS.
        fam.close()
        tick(34.51, T0 + 60)
        assertEquals(1, store.queue().size)
        val text = sms.lastSentTextMessageParams
        // The last message went to the second number, so the numbers are sent in list order. The
        // body matches the 79-character buildSms form.
        assertEquals("+93700000002", text.destinationAddress)
        assertTrue(text.text, Regex("RSD4 K7Q2 [A-Za-z0-9_-]{79}").matches(text.text))
        assertEquals("sms", store.lastSentVia)
        sms.clearLastSentTextMessageParams()
        // Sixty seconds later no SMS is sent, and the queue grows to two points.
        tick(34.52, T0 + 120)
        assertNull(sms.lastSentTextMessageParams)
        assertEquals(2, store.queue().size)
    }

    @Test fun geoRulesThroughTheTick_eventsReachTheServerSealed() = Family {
        // The one place is sealed under "place:<family>", so the tracker needs the family key to
        // learn it.
        JSONObject().put("places", JSONArray().put(JSONObject().put("id", 1).put("enc",
            seal("place:${Family.FAM}", JSONObject().put("name", "Home").put("type", "home")
                .put("lat", HOME).put("lng", 69.1)))))
    }.use { fam ->
        fam.store.walkUntil = System.currentTimeMillis() + 3_600_000
        // 0.00225 × 111,200 m is about 250 m, and 0.00162 is about 180 m.
        val away = HOME + 0.00225   // 250 m north: outside 150 m + 50 m
        val near = HOME + 0.00162   // 180 m: outside the radius, inside the way out
        // Battery 14 raises lowbat. 19 does not raise it again, and 20 re-arms it, so the 14 at
        // +240 raises it a second time.
        tick(away, T0, bat = 14)            // lowbat; the places are not known yet
        tick(HOME, T0 + 60, bat = 14)       // first fix at the place: silent
        tick(away, T0 + 120, bat = 19)      // leave
        tick(HOME, T0 + 180, bat = 20)      // arrive + walk_done; battery re-armed
        tick(near, T0 + 240, bat = 14)      // still home; lowbat again
        tick(away, T0 + 300)                // leave
        tick(HOME, T0 + 360)                // arrive, the walk is over
        val sent = fam.sent().getJSONArray("events")
        val got = (0 until sent.length()).map { i ->
            val e = sent.getJSONObject(i)
            // The type is sent both plain and sealed under "ev:<member>:<t>", and the two must
            // match.
            val open = E2E.open(fam.fk, "ev:${Family.MEMBER}:${e.getLong("t")}", e.getString("enc"))!!
            assertEquals(e.getString("type"), open.getString("type"))
            "${open.getString("type")}@${e.getLong("t") - T0}"
        }
        assertEquals(listOf("lowbat@0", "leave@120", "arrive@180", "walk_done@180", "lowbat@240",
            "leave@300", "arrive@360"), got)
        // Events the server took are removed from the local list.
        assertTrue(fam.store.events().isEmpty())
    }

    companion object {
        /**
         * Seconds, as used for each point's "t". Location time and lastFixAt take it times 1000.
         */
        const val T0 = 1_790_000_000L
        const val HOME = 34.5
    }
}
