package af.rasidum.app

import android.content.Intent
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KidMapTest {
    private fun open(): Pair<KidMapActivity, WebView> {
        val act = Robolectric.buildActivity(KidMapActivity::class.java).setup().get()
        return act to shadowOf(act).contentView as WebView
    }

    @Test fun unpairedClosesAtOnce_pairedLoadsThePage() {
        Family(paired = false).use {
            assertTrue(Robolectric.buildActivity(KidMapActivity::class.java).setup().get().isFinishing)
        }
        Family().use { fam ->
            val (act, wv) = open()
            assertFalse(act.isFinishing)
            assertEquals(fam.base + "kidmap.html", shadowOf(wv).lastLoadedUrl)
        }
    }

    private fun loc(lat: Double) = JSONObject().put("lat", lat).put("lng", 69.2)

    @Test fun bridgeConfig_appliesSettings_decryptsParents_hidesSecrets() = Family {
        JSONObject().put("interval", 10).put("numbers", JSONArray().put("+93700000001"))
            .put("low_battery", 20).put("lost_phone", "+93700000009")
            .put("places", JSONArray().put(JSONObject().put("id", 4).put("enc", seal("place:${Family.FAM}",
                JSONObject().put("name", "Home").put("lat", 34.5).put("lng", 69.2)))))
            .put("parents", JSONArray()
                .put(JSONObject().put("name", "Mum").put("t", 100).put("avatar", 1).put("enc", seal("ploc:${Family.FAM}", loc(34.1))))
                .put(JSONObject().put("name", "Dad").put("t", 200).put("avatar", 2).put("enc", seal("ploc:${Family.FAM}", loc(34.2))))
                .put(JSONObject().put("name", "Other family").put("enc", seal("ploc:99", loc(1.0)))))
    }.use { fam ->
        val post = Family.bridge(open().second)
        var reply = post("config", "")
        assertTrue(reply.getBoolean("ok"))
        val parents = reply.getJSONArray("parents")
        assertEquals(2, parents.length())
        assertEquals("Dad", parents.getJSONObject(1).getString("name"))
        assertEquals(34.2, parents.getJSONObject(1).getDouble("lat"), 1e-9)
        for (k in listOf("e2e", "places", "numbers", "lost_phone", "me")) assertFalse(k, reply.has(k))
        val store = fam.store
        assertEquals(10, store.intervalMin)
        assertEquals(listOf("+93700000001"), store.numbers)
        assertEquals(20, store.lowBattery)
        assertEquals("Home", Keys.places(store).single().getString("name"))

        // With an empty queue, own position is the server's "me", decrypted.
        Net.post(fam.base, "loc", JSONObject().put("points", JSONArray().put(JSONObject().put("t", 50)
            .put("enc", fam.seal("loc:${Family.MEMBER}:50", loc(34.3))))), fam.token)
        reply = post("config", "{}")
        assertEquals(34.3, reply.getJSONObject("me").getDouble("lat"), 1e-9)
        assertEquals(50, reply.getJSONObject("me").getLong("t"))
        // The newest queued fix wins over the server's.
        store.enqueue(JSONObject().put("lat", 34.4).put("lng", 69.0).put("t", 60))
        store.enqueue(JSONObject().put("lat", 34.6).put("lng", 69.0).put("t", 70))
        assertEquals(JSONObject().put("lat", 34.6).put("lng", 69.0).put("t", 70).toString(),
            post("config", "{}").getJSONObject("me").toString())
    }

    @Test fun bridgeOtherActions_andEachRefusal() = Family().use { fam ->
        val post = Family.bridge(open().second)
        assertEquals("Mum", post("labels", "").getJSONObject("labels").getString("1"))
        assertEquals("avatar_mother", post("avatar_get", "{\"uid\":1}").getString("avatar"))
        assertEquals("{\"ok\":false,\"error\":\"not_found\"}", post("avatar_get", "{\"uid\":9}").toString())
        assertEquals("{\"ok\":false}", post("loc", "{}").toString())
        fam.store.consentAccepted = false
        assertEquals("{\"ok\":false}", post("labels", "").toString())
        fam.store.consentAccepted = true
        fam.store.token = "someone-else"
        assertEquals("{\"ok\":false,\"error\":\"auth\"}", post("labels", "").toString())
        fam.close()
        assertEquals("{\"ok\":false,\"offline\":true}", post("labels", "").toString())
    }

    @Test fun pageLoading_interceptsUnderBase_guardsBridge_opensLinksOutside() = Family().use { fam ->
        val (act, wv) = open()
        val client = shadowOf(wv).webViewClient
        val page = client.shouldInterceptRequest(wv, Family.request(fam.base + "kidmap.html?embed=1"))
        assertEquals("text/html", page.mimeType)
        assertEquals(200, page.statusCode)
        assertTrue(page.data.readBytes().decodeToString().contains("RasidumKid.post(\"config\""))
        assertNull(client.shouldInterceptRequest(wv, Family.request("https://tiles.example/1.png")))
        assertNull(client.shouldInterceptRequest(wv, Family.request(fam.base + "api/config", "POST")))

        client.onPageStarted(wv, fam.base + "kidmap.html?embed=1", null)
        assertNotNull(shadowOf(wv).getJavascriptInterface("RasidumKid"))
        assertFalse(client.shouldOverrideUrlLoading(wv, Family.request(fam.base + "kidmap.html")))
        assertTrue(client.shouldOverrideUrlLoading(wv, Family.request("tel:+93700000001")))
        val call = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, call.action)
        assertEquals("tel:+93700000001", call.dataString)
        assertTrue(client.shouldOverrideUrlLoading(wv, Family.request("intent://x#Intent;end")))
        assertNull(shadowOf(act).nextStartedActivity)
        client.onPageStarted(wv, fam.base + "other.html", null)
        assertNull(shadowOf(wv).getJavascriptInterface("RasidumKid"))

        fam.store.server = "ftp://files.example/"
        assertNull(shadowOf(open().second).lastLoadedUrl)
    }

    @Test fun serverUrlRules() {
        assertEquals("https://h.example/a/", ServerUrl.normalize(" https://h.example/a "))
        assertEquals("http://h.example:8080/a/", ServerUrl.normalize("http://h.example:8080/a/?x=1#f"))
        assertEquals("https://h.example/", ServerUrl.normalize("HTTPS://h.example"))
        for (bad in listOf("ftp://h.example/", "https:///a", "h.example/a", "", "https://h example/"))
            assertThrows(bad, IllegalArgumentException::class.java) { ServerUrl.normalize(bad) }
        val base = "https://h.example/a/"
        assertTrue(ServerUrl.trustedPage(base + "kidmap.html?embed=1#top", base, "kidmap.html"))
        assertFalse(ServerUrl.trustedPage(base + "kidmap.html/x", base, "kidmap.html"))
        assertFalse(ServerUrl.trustedPage("https://evil.example/?u=${base}kidmap.html", base, "kidmap.html"))
    }
}
