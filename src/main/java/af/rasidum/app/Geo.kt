package af.rasidum.app

import android.content.Context
import android.location.Location
import org.json.JSONObject

/** Low-battery and place arrive/leave events. */
object Geo {
    /**
     * distanceBetween writes the distance in metres into r[0].
     */
    private fun dist(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Float {
        val r = FloatArray(1)
        Location.distanceBetween(aLat, aLng, bLat, bLng, r)
        return r[0]
    }

    /**
     * The default timestamp is Unix seconds, not milliseconds.
     */
    fun event(type: String, t: Long = System.currentTimeMillis() / 1000) =
        JSONObject().put("type", type).put("t", t)

    fun check(ctx: Context, store: Store, lat: Double, lng: Double, acc: Int, bat: Int, t: Long) {
        // Low-battery alert, re-armed once the battery is 5 points above the threshold.
        if (bat in 0..100) {
            // With lowBattery 15, the alert fires once at 15 or below and re-arms at 20. Readings
            // of 16 to 19 change nothing, and values outside 0..100 are ignored.
            if (bat <= store.lowBattery && !store.lowBatSent) {
                store.addEvent(event("lowbat", t).put("bat", bat).put("lat", lat).put("lng", lng))
                store.lowBatSent = true
            } else if (bat >= store.lowBattery + 5 && store.lowBatSent) {
                store.lowBatSent = false
            }
        }
        if (acc > 100) return // low-accuracy fix: no place decisions
        val places = Keys.places(store)
        if (places.isEmpty()) return
        // If placeState is empty or unparseable, the map starts empty, so every place is then
        // seeded silently.
        val state = runCatching { JSONObject(store.placeState) }.getOrNull() ?: JSONObject()
        var changed = false
        for (p in places) {
            val id = p.optInt("id").toString()
            val radius = p.optDouble("radius", 150.0).toFloat()
            val d = dist(lat, lng, p.optDouble("lat"), p.optDouble("lng"))
            // Hysteresis against GPS jitter: to leave, we must go outside radius + max(50m, accuracy) (to arrive: inside radius).
            val wasIn = state.optBoolean(id, false)
            // With radius 150 and acc 80, leaving needs more than 230 m. With acc 30, the floor of
            // 50 gives 200 m.
            val nowIn = if (wasIn) d <= radius + Math.max(50f, acc.toFloat()) else d <= radius
            // New places produce no arrive or leave event on their first fix.
            if (!state.has(id)) { state.put(id, nowIn); changed = true; continue } // first evaluation: silent
            if (nowIn == wasIn) continue
            state.put(id, nowIn); changed = true
            store.addEvent(event(if (nowIn) "arrive" else "leave", t)
                .put("place", p.optString("name")).put("ptype", p.optString("type"))
                .put("lat", lat).put("lng", lng))
            // Arriving home during an active walk → also report the walk as done.
            if (nowIn && p.optString("type") == "home" && store.walkUntil > System.currentTimeMillis()) {
                store.addEvent(event("walk_done", t).put("place", p.optString("name")).put("walk_done", true))
                // Clearing walkUntil stops a second home arrival in the same walk from reporting
                // walk_done again.
                store.walkUntil = 0L
            }
        }
        // Remove places that have been deleted from the state map
        val ids = places.map { it.optInt("id").toString() }.toSet()
        for (k in state.keys().asSequence().filterNot { it in ids }.toList()) { state.remove(k); changed = true }
        // placeState is written only when an entry was added, flipped or removed.
        if (changed) store.placeState = state.toString()
    }
}
