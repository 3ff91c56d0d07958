package af.rasidum.app

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import android.widget.FrameLayout

/** The start: the embedded kid map, the app lock, the crash report and the tracker's first alarm. */
class MainActivity : Activity() {
    private lateinit var lock: AppLock
    private var shown = false

    override fun attachBaseContext(b: Context) { super.attachBaseContext(Lang.wrap(b)) }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        Diag.install(this)
        setContentView(R.layout.activity_main)
        Compat.insets(this)
        val store = Store(this)
        lock = AppLock(this, store, findViewById<FrameLayout>(android.R.id.content))
        findViewById<android.view.View>(R.id.menuBtn).setOnClickListener { lock.setup() }
        if (store.paired) {
            KidMapActivity.setup(this, findViewById<WebView>(R.id.kidMap), true)
            if (store.sharing) TrackerService.scheduleNext(this)
        }
        Diag.showIfAny(this)
    }

    override fun onResume() {
        super.onResume()
        lock.onShow(!shown)
        shown = true
        ScreenGuard.apply(this, Store(this))
    }

    override fun onPause() {
        lock.onHide()
        super.onPause()
    }
}
