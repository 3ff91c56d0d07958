/*
 * Keeps this device's key pair and the family key cached in memory, loading or creating the device
 * key from Store and unwrapping the family key from the stored wrapped value. onConfig copies key
 * metadata and the encrypted places list from a config response into Store, and decrypts the
 * parents' locations. places() decrypts the cached places each time it is called. The cached
 * family key is tied to the exact wrapped string it came from, so any new wrapped value in Store
 * forces a fresh unwrap. forget() clears all three cached fields.
 */
package af.rasidum.app

import org.json.JSONArray
import org.json.JSONObject

/** Kid-side E2E: device key + family key + encrypted places cache. */
object Keys {
    @Volatile private var dev: E2E.DeviceKey? = null
    @Volatile private var fk: ByteArray? = null
    @Volatile private var fkFrom: String = ""

    fun forget() { dev = null; fk = null; fkFrom = "" }

    /**
     * If the stored JSON is missing or fails to parse or load, runCatching swallows the error and
     * a new key pair is generated, replacing whatever Store held.
     */
    @Synchronized fun device(store: Store): E2E.DeviceKey {
        dev?.let { return it }
        val s = store.e2eDevice
        if (s.isNotEmpty()) runCatching {
            val j = JSONObject(s)
            return E2E.loadDeviceKey(E2E.unb64u(j.getString("priv")), E2E.unb64u(j.getString("pub")))
                .also { dev = it }
        }
        val d = E2E.newDeviceKey()
        store.e2eDevice = JSONObject()
            .put("priv", E2E.b64u(d.privBytes())).put("pub", E2E.b64u(d.pub)).toString()
        // Reads the value back from Store and throws instead of returning a key that Store did not
        // keep.
        if (store.e2eDevice.isEmpty()) throw IllegalStateException("keystore")
        dev = d
        return d
    }

    fun pubB64(store: Store): String = E2E.b64u(device(store).pub)
    fun safetyCode(store: Store): String = E2E.safetyCode(device(store).pub)

    /** Family key — null when this device is not yet a family-key recipient. */
    fun familyKey(store: Store): ByteArray? {
        if (store.e2eWrapped.isEmpty()) return null
        // This is a cache hit only when the wrapped string matches the one the key came from.
        if (fkFrom == store.e2eWrapped && fk != null) return fk
        val k = runCatching {
            E2E.unwrap(store.e2eWrapped, device(store))
        }.getOrNull() ?: return null
        // A key whose id differs from the stored kid is rejected and not cached, so the next call
        // tries the unwrap again.
        if (store.e2eKid.isNotEmpty() && E2E.keyId(k) != store.e2eKid) return null
        fk = k; fkFrom = store.e2eWrapped
        return k
    }

    /** Parent: unwrap a wrapped family key — only recipients succeed. */
    fun unwrapForParent(store: Store, w: String, uid: Int): ByteArray? {
        // If the unwrap fails, Store is left untouched. On success, the wrapped value, its key id
        // and the parent uid are all recorded together.
        val k = runCatching { E2E.unwrap(w, device(store)) }.getOrNull() ?: return null
        store.e2eWrapped = w; store.e2eKid = E2E.keyId(k); store.parentUid = uid
        fk = k; fkFrom = w
        return k
    }

    /** Config response: save metadata + places cache, decrypt the parents' locations. */
    fun onConfig(store: Store, j: JSONObject) {
        j.optJSONObject("e2e")?.let { e ->
            store.e2eMember = e.optInt("member", store.e2eMember)
            store.e2eFamily = e.optInt("fam", store.e2eFamily)
            store.e2eDeviceId = e.optInt("device", 0)
            if (e.optString("kid").isNotEmpty()) store.e2eKid = e.optString("kid")
            val newW = e.optString("wrapped", "")
            // Only values with the W1. prefix replace the stored wrapped key. An absent or
            // differently prefixed value leaves it as it is.
            if (newW.startsWith("W1.") && newW != store.e2eWrapped) store.e2eWrapped = newW
            // A null wrapped key for a registered device clears the cached family key.
            if (e.isNull("wrapped") && e.optInt("device", 0) > 0) {
                store.e2eWrapped = ""; fk = null; fkFrom = ""
            }
        }
        j.optJSONArray("places")?.let { store.placesEnc = it.toString() }
        j.optJSONArray("parents")?.let { parArr ->
            val key = familyKey(store) ?: return@let
            val out = JSONArray()
            for (i in 0 until parArr.length()) {
                val par = parArr.getJSONObject(i)
                // Entries that fail to open are skipped. The context string binds each location to
                // the family id.
                val loc = E2E.open(key, "ploc:${store.e2eFamily}", par.optString("enc")) ?: continue
                out.put(JSONObject()
                    .put("name", par.optString("name")).put("t", par.optLong("t"))
                    .put("avatar", par.optInt("avatar"))
                    .put("lat", loc.getDouble("lat")).put("lng", loc.getDouble("lng")))
            }
            store.parentsJson = out.toString()
        }
    }

    /** Places decrypted with the family key. */
    fun places(store: Store): List<JSONObject> {
        val key = familyKey(store) ?: return emptyList()
        val arr = runCatching { JSONArray(store.placesEnc) }.getOrNull() ?: return emptyList()
        val out = mutableListOf<JSONObject>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // The id comes from the unencrypted outer object and is added to the decrypted place.
            val p = E2E.open(key, "place:${store.e2eFamily}", o.optString("enc"))
                ?.put("id", o.optInt("id")) ?: continue
            out.add(p)
        }
        return out
    }
}
