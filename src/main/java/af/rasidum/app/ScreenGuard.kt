package af.rasidum.app

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.view.WindowManager

/**
 * Screenshots are forbidden (FLAG_SECURE) unless the family allowed them for a while ("shot" in
 * the server config). An allowance counts in elapsedRealtime, so it holds only in the boot it was
 * given in.
 */
object ScreenGuard {
    fun boot(ctx: Context) =
        Settings.Global.getInt(ctx.contentResolver, Settings.Global.BOOT_COUNT, -1)

    /** Allow screenshots for [seconds] from now; 0 or less ends an allowance. */
    fun allowFor(store: Store, seconds: Long) {
        store.shotUntilElapsed =
            if (seconds > 0) SystemClock.elapsedRealtime() + seconds * 1000 else 0L
        store.shotBoot = boot(store.ctx)
    }

    fun apply(act: Activity, store: Store) {
        val allowed = store.shotBoot == boot(act) &&
                SystemClock.elapsedRealtime() < store.shotUntilElapsed
        if (allowed) act.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else act.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
