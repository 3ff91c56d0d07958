package af.rasidum.app

import android.content.Intent
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
}
