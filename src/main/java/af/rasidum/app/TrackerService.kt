package af.rasidum.app

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.telephony.SmsManager
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground service that reports the child's location. Each alarm is one tick: a fix, the place
 * and battery events, today's distance, the queue, the upload, the config and, when the server
 * can't be reached, the SMS fallback.
 */
class TrackerService : Service() {
    private lateinit var worker: Handler

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        worker = Handler(HandlerThread("tracker").apply { start() }.looper)
        instance = this
    }

    override fun onDestroy() {
        instance = null
        worker.looper.quitSafely()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started as a foreground service, it must go to the foreground even when it stops at once.
        runCatching { foreground() }
        val store = Store(this)
        if (!store.paired || !store.sharing) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_ALARM) onAlarm()
        return START_STICKY
    }

    private fun foreground() {
        val b = if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.notif_channel),
                    NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL)
        } else @Suppress("DEPRECATION") Notification.Builder(this)
        val n = b.setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_text))
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else startForeground(NOTIF_ID, n)
    }

    /** One tick, on the service's own thread. */
    fun onAlarm() {
        worker.post { runCatching { tick() } }
    }

    private fun tick() {
        val store = Store(this)
        // Before consent there is no token, as for the kid map's bridge.
        val tok = (if (store.consentAccepted) store.token else null) ?: return
        val fix = fix()
        val bat = battery()
        val acc = fix?.accuracy?.roundToInt() ?: 0
        val t = (fix?.time ?: 0L) / 1000
        if (fix != null) {
            store.lastFixAt = fix.time
            Geo.check(this, store, fix.latitude, fix.longitude, acc, bat, t)
            store.addDistance(fix.latitude, fix.longitude, acc)
            store.enqueue(JSONObject().put("lat", fix.latitude).put("lng", fix.longitude)
                .put("acc", acc).put("bat", bat).put("t", t))
        }
        try {
            store.applyConfig(Net.post(store.server, "config", JSONObject(), tok))
            upload(store, tok)
        } catch (_: ApiError) {
            // A refusal: the points stay queued for the next tick.
        } catch (_: IOException) {
            if (fix != null) sms(store, tok, fix, acc, bat, t)
        }
    }

    private fun upload(store: Store, tok: String) {
        val fk = Keys.familyKey(store) ?: return
        val points = store.queue()
        val events = store.events()
        if (points.isEmpty() && events.isEmpty()) return
        val m = store.e2eMember
        val body = JSONObject()
            .put("points", JSONArray(points.map {
                val t = it.getLong("t")
                JSONObject().put("t", t).put("enc", E2E.seal(fk, "loc:$m:$t", it))
            }))
            .put("events", JSONArray(events.map {
                val t = it.optLong("t")
                JSONObject().put("type", it.optString("type")).put("t", t)
                    .put("enc", E2E.seal(fk, "ev:$m:$t", it))
            }))
        Net.post(store.server, "loc", body, tok)
        store.dropFromQueue(points.map { it.getLong("t") }.toSet())
        store.dropEvents(events.size)
        store.lastSentVia = "data"
        store.lastSentAt = System.currentTimeMillis()
    }

    private fun sms(store: Store, tok: String, fix: Location, acc: Int, bat: Int, t: Long) {
        val code = store.smsCode ?: return
        val numbers = store.numbers
        val fk = Keys.familyKey(store) ?: return
        val now = System.currentTimeMillis()
        if (!BuildConfig.SMS_ENABLED || numbers.isEmpty() ||
            now - store.lastSmsAt < store.smsIntervalMin * 60_000L) return
        val text = E2E.buildSms(fk, code, tok, fix.latitude, fix.longitude, acc, bat, t,
            store.sosUntil > now)
        @Suppress("DEPRECATION")
        for (n in numbers) SmsManager.getDefault().sendTextMessage(n, null, text, null, null)
        store.lastSmsAt = now
        store.lastSentVia = "sms"
        store.lastSentAt = now
    }

    /** A fresh fix from GPS (else the network), else the provider's last known one. */
    @SuppressLint("MissingPermission")
    private fun fix(): Location? = runCatching {
        val lm = getSystemService(LocationManager::class.java)
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { lm.isProviderEnabled(it) } ?: return null
        var fresh: Location? = null
        val done = CountDownLatch(1)
        if (Build.VERSION.SDK_INT >= 30) {
            lm.getCurrentLocation(provider, null, Executor { it.run() }) { fresh = it; done.countDown() }
        } else @Suppress("DEPRECATION") {
            lm.requestSingleUpdate(provider,
                LocationListener { fresh = it; done.countDown() }, Looper.getMainLooper())
        }
        done.await(FIX_WAIT_S, TimeUnit.SECONDS)
        fresh ?: lm.getLastKnownLocation(provider)
    }.getOrNull()

    /** Battery level in percent, -1 when unknown. */
    private fun battery(): Int = getSystemService(BatteryManager::class.java)
        .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).takeIf { it in 0..100 } ?: -1

    companion object {
        const val ACTION_ALARM = "af.rasidum.ALARM"
        private const val CHANNEL = "tracker"
        private const val NOTIF_ID = 1
        private const val FIX_WAIT_S = 40L

        @Volatile var instance: TrackerService? = null

        fun start(ctx: Context, action: String) {
            val i = Intent(ctx, TrackerService::class.java).setAction(action)
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i) else ctx.startService(i)
        }

        /** One inexact alarm, allowed while idle, Store.intervalMin minutes from now. */
        fun scheduleNext(ctx: Context) {
            val pi = PendingIntent.getBroadcast(ctx, 0, Intent(ctx, AlarmReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            ctx.getSystemService(AlarmManager::class.java).setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + Store(ctx).intervalMin * 60_000L, pi)
        }
    }
}
