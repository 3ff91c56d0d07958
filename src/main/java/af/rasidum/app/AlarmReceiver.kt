/*
 * Handles an alarm broadcast: while paired and sharing, it hands the alarm to the running
 * TrackerService or starts one for it, then asks for the next alarm.
 */
package af.rasidum.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val store = Store(ctx)
        // Returning here also skips scheduleNext, so no next alarm is requested once pairing or
        // sharing is off.
        if (!store.paired || !store.sharing) return
        val svc = TrackerService.instance
        if (svc != null) svc.onAlarm() else TrackerService.start(ctx, TrackerService.ACTION_ALARM)
        TrackerService.scheduleNext(ctx)
    }
}
