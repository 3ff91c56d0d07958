package af.rasidum.app

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.window.OnBackInvokedDispatcher

/**
 * Window insets (API 30) and predictive back (API 33), each reached only behind a version check.
 */
object Compat {

    /**
     * Keep the content clear of the system bars, the display cutout and the keyboard by padding
     * the content view with their insets.
     */
    fun insets(act: Activity) {
        if (Build.VERSION.SDK_INT < 30) return
        val root = act.findViewById<View>(android.R.id.content) ?: return
        root.setOnApplyWindowInsetsListener { v, insets ->
            val bars = insets.getInsets(
                WindowInsets.Type.systemBars() or
                        WindowInsets.Type.displayCutout() or
                        WindowInsets.Type.ime())
            // The insets replace any padding the content view had. Including the keyboard keeps
            // fields above it.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // The insets are passed on unconsumed, so child views still receive them.
            insets
        }
        // Asks for an insets pass now instead of waiting for the next change.
        root.requestApplyInsets()
    }

    /**
     * Register a back handler with the back-invoked dispatcher on Android 13 and later.
     */
    fun onBack(act: Activity, handler: () -> Unit) {
        if (Build.VERSION.SDK_INT < 33) return
        act.onBackInvokedDispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT) { handler() }
    }
}
