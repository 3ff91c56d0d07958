/*
 * Checks three Store rules that reach past plain preferences, each on a Robolectric application.
 * The first registers the in-memory AndroidKeyStore provider, so Store seals secret fields into
 * "<key>_enc" entries and moves an older plain entry there on read. It then damages the sealed
 * text and checks that reading gives empty values, and with the provider gone that writes fall
 * back to plain text. The other tests check that the stored language reaches a started
 * MainActivity, and how the "shot" config and Store.shotBoot switch FLAG_SECURE on KidMapActivity
 * across pause and resume.
 */
package af.rasidum.app

import af.rasidum.stubs.AndroidKeyStoreStandIn
import android.content.Context
import android.os.Looper
import android.view.WindowManager
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SecretsLangScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("rasidum", Context.MODE_PRIVATE)

    @Test fun secretsAtRest_sealedInTheKeystore_legacyMigrated_plainWithoutKeystore() {
        AndroidKeyStoreStandIn.register()
        val store = Store(app)
        store.name = "Sara"
        store.token = "tok-1"
        store.numbers = listOf("+93700000001", "+93700000002")
        assertEquals("Sara", store.name)
        assertEquals("tok-1", store.token)
        assertEquals(listOf("+93700000001", "+93700000002"), store.numbers)
        // The plain key stays empty. The sealed entry is b64u text whose bytes do not contain the
        // value.
        assertNull(prefs.getString("name", null))
        val sealed = prefs.getString("name_enc", null)!!
        assertFalse(String(E2E.unb64u(sealed), Charsets.ISO_8859_1).contains("Sara"))
        assertFalse(prefs.getString("token_enc", null)!!.contains("tok"))

        // A plain entry written as older builds did is read once, then moved to "family_enc" and
        // removed.
        prefs.edit().putString("family", "Karimi").commit()
        assertEquals("Karimi", store.family)
        assertNull(prefs.getString("family", null))
        assertNotNull(prefs.getString("family_enc", null))
        assertEquals("Karimi", store.family)

        // Damages one character of the sealed name and writes it over both name and token. Both
        // then read as empty, so the Store also reports unpaired.
        val changed = sealed.replaceRange(20, 21, if (sealed[20] == 'A') "B" else "A")
        prefs.edit().putString("name_enc", changed).putString("token_enc", changed).commit()
        assertEquals("", store.name)
        assertFalse(store.paired)

        // With no keystore provider the Store writes plain text under the bare key.
        AndroidKeyStoreStandIn.unregister()
        store.name = "Omar"
        assertEquals("Omar", store.name)
        assertEquals("Omar", prefs.getString("name", null))
    }

    @Test fun language_theStoresForTheActivityAndThePage_elseTheSystems() {
        assertEquals("en", Lang.current(app))
        Store(app).lang = "fa"
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("fa", act.resources.configuration.locales[0].language)
        assertEquals("fa", Lang.current(act))
    }

    @Test fun screenshots_allowedOnlyWhileTheConfigsShotRuns_inThisBoot() {
        val store = Store(app)
        store.token = "tok-1"
        store.applyConfig(JSONObject().put("shot", 60))
        val ctl = Robolectric.buildActivity(KidMapActivity::class.java).setup()
        // True when the window blocks screenshots.
        val secure = { ctl.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        assertFalse(secure())
        ctl.pause()
        // Past the 60-second window given by "shot", so on resume the flag is set again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        ctl.resume()
        assertTrue(secure())
        store.applyConfig(JSONObject().put("shot", 60))
        ctl.pause().resume()
        assertFalse(secure())
        // A changed shotBoot voids a window granted under the earlier one.
        store.shotBoot = store.shotBoot + 1
        ctl.pause().resume()
        assertTrue(secure())
        store.applyConfig(JSONObject().put("shot", 60))
        // A later "shot" of 0 ends the window granted just before it.
        store.applyConfig(JSONObject().put("shot", 0))
        ctl.pause().resume()
        assertTrue(secure())
    }
}
