package af.rasidum.app

import android.app.AlertDialog
import android.content.ClipboardManager
import android.os.Looper
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.time.Duration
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test fun start_embedsTheMapWhenPaired_setsTheFirstAlarm_expandsToFullScreen() {
        val alarms = shadowOf(app.getSystemService(android.app.AlarmManager::class.java))
        Family(paired = false).use {
            val act = start().get()
            assertNull(shadowOf(act.findViewById<WebView>(R.id.kidMap)).lastLoadedUrl)
            assertNull(alarms.peekNextScheduledAlarm())
        }
        Family(sample = true).use { fam ->
            val act = start().get()
            val map = act.findViewById<WebView>(R.id.kidMap)
            val url = shadowOf(map).lastLoadedUrl
            assertEquals(fam.base + "kidmap.html?embed=1", url)
            assertNotNull(alarms.peekNextScheduledAlarm())
            val config = Family.bridge(map)("config", "{}")
            println("MainActivity shows $url\nthe page's config: $config")
            assertTrue(config.getBoolean("ok"))
            val bridge = shadowOf(map).getJavascriptInterface("RasidumKid")
            bridge.javaClass.getMethod("close").invoke(bridge)
            bridge.javaClass.getMethod("expand").invoke(bridge)
            idle()
            assertFalse(act.isFinishing)
            assertEquals(KidMapActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        }
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    private fun title() = shadowOf(dialog()).title.toString()

    /** Type [pin] into the open PIN dialog and press OK. */
    private fun enter(pin: String) {
        ((shadowOf(dialog()).view as FrameLayout).getChildAt(0) as EditText).setText(pin)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun shield(act: MainActivity) =
        act.findViewById<FrameLayout>(android.R.id.content).getChildAt(1) as LinearLayout?

    /** Type [pin] on the shield and press Unlock; gives the shield's message. */
    private fun unlock(act: MainActivity, pin: String): String {
        val s = shield(act)!!
        (s.getChildAt(2) as EditText).setText(pin)
        s.getChildAt(4).performClick()
        return (s.getChildAt(3) as TextView).text.toString()
    }

    @Test fun appLock_setPin_lockAtStart_wrongPinWait_lockAfterAway_changeAndRemove() {
        val store = Store(app)
        var act = start().get()
        val menu = act.findViewById<android.view.View>(R.id.menuBtn)
        assertNull(shield(act))
        menu.performClick()
        assertEquals(app.getString(R.string.pin_new), title())
        enter("123")
        assertEquals(app.getString(R.string.pin_short), toast())
        menu.performClick(); enter("1234"); assertEquals(app.getString(R.string.pin_again), title())
        enter("1243")
        assertEquals(app.getString(R.string.pin_mismatch), toast())
        menu.performClick(); enter("1234"); enter("1234")
        assertEquals(app.getString(R.string.pin_saved), toast())
        assertEquals(64, store.pinHash.length)

        act = start().get()
        assertNotNull(shield(act))
        repeat(4) { assertEquals(app.getString(R.string.lock_wrong), unlock(act, "9999")) }
        // Closed and opened again, the count and then the wait go on.
        act = start().get()
        assertEquals(app.getString(R.string.lock_wait, 30), unlock(act, "9999"))
        idle(10)
        assertEquals(app.getString(R.string.lock_wait, 21), unlock(act, "1234"))
        val ctl = start()
        act = ctl.get()
        unlock(act, "1234")
        assertNotNull(shield(act))
        idle(21)
        unlock(act, "1234")
        assertNull(shield(act))

        ctl.pause(); idle(31); ctl.resume()
        assertNotNull(shield(act))
        unlock(act, "1234")
        ctl.pause(); idle(20); ctl.resume()
        assertNull(shield(act))

        act.findViewById<android.view.View>(R.id.menuBtn).performClick()
        shadowOf(dialog()).clickOnItem(1); idle()
        assertEquals(app.getString(R.string.pin_current), title())
        enter("0000")
        assertEquals(app.getString(R.string.lock_wrong), toast())
        assertEquals(64, store.pinHash.length)
        act.findViewById<android.view.View>(R.id.menuBtn).performClick()
        shadowOf(dialog()).clickOnItem(0); idle()
        enter("1234")
        assertEquals(app.getString(R.string.pin_new), title())
        enter("5678"); enter("5678")
        act.findViewById<android.view.View>(R.id.menuBtn).performClick()
        shadowOf(dialog()).clickOnItem(1); idle()
        enter("5678")
        assertEquals(app.getString(R.string.pin_removed), toast())
        assertEquals("", store.pinHash)
    }

    @Test fun appLock_waitEndsWithAReboot() {
        Store(app).run { pinSalt = "s"; pinHash = "0".repeat(64) }
        val act = start().get()
        repeat(4) { unlock(act, "9999") }
        assertEquals(app.getString(R.string.lock_wait, 30), unlock(act, "9999"))
        android.provider.Settings.Global.putInt(app.contentResolver, android.provider.Settings.Global.BOOT_COUNT, 2)
        assertEquals(app.getString(R.string.lock_wrong), unlock(start().get(), "9999"))
    }

    @Test fun crashReport_writtenOnCrash_offeredOnceAtNextStart_copied() {
        Diag::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
        start()
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val report = File(app.filesDir, "last_crash.txt")
        assertTrue(report.readText().contains("IllegalStateException: boom"))
        start()
        assertFalse(report.exists())
        assertTrue(shadowOf(dialog()).message.toString().contains("boom"))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains("IllegalStateException: boom"))
        ShadowAlertDialog.reset()
        start()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
