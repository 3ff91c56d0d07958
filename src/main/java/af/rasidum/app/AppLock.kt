package af.rasidum.app

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Requires the PIN (or, on Android 9+, the fingerprint) to open the app. It shows a
 * full-screen shield over the content rather than closing anything.
 *
 * The PIN is stored only as an iterated, salted SHA-256, and repeated wrong PINs bring a
 * growing wait.
 */
class AppLock(
    private val act: Activity,
    private val store: Store,
    private val root: FrameLayout,
) {
    /**
     * Zero until the first onHide, so the first show never counts as time away.
     */
    private var hiddenAt = 0L
    private var view: View? = null
    /**
     * Counts wrong PINs across attempts, and across restarts as the Store keeps it; it is reset
     * only by a successful unlock, so the wait keeps growing.
     */
    private var wrong: Int
        get() = store.pinWrong
        set(v) { store.pinWrong = v }
    /**
     * An elapsedRealtime instant, kept in the Store with its boot, so it holds across restarts but
     * not after a reboot; until then, submissions show the remaining wait and the PIN is not
     * checked.
     */
    private var blockedUntil: Long
        get() = if (store.pinBlockedBoot == ScreenGuard.boot(act)) store.pinBlockedUntil else 0L
        set(v) { store.pinBlockedUntil = v; store.pinBlockedBoot = ScreenGuard.boot(act) }

    val enabled get() = store.pinHash.isNotEmpty()

    fun onShow(first: Boolean) {
        // The window is made secure even when no PIN is set.
        applySecure()
        if (!enabled) return
        // After more than thirty seconds away it locks itself again.
        val away = hiddenAt > 0 && SystemClock.elapsedRealtime() - hiddenAt > 30_000
        if (first || away) lock()
    }

    fun onHide() {
        hiddenAt = SystemClock.elapsedRealtime()
    }

    /** Forbid screenshots and recents previews of the window. */
    private fun applySecure() {
        act.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
    }

    private fun lock() {
        // At most one shield is shown at a time; a second lock while one is up does nothing.
        if (view != null) return
        val v = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(64, 64, 64, 64)
            setBackgroundColor(Color.parseColor("#111111"))
            isClickable = true // blocks touches to the views beneath
        }
        v.addView(TextView(act).apply {
            text = "🔒"; textSize = 52f; gravity = Gravity.CENTER
        })
        v.addView(TextView(act).apply {
            setText(R.string.lock_title); textSize = 22f; setTextColor(Color.WHITE)
            gravity = Gravity.CENTER; setTypeface(typeface, Typeface.BOLD)
            setPadding(0, 24, 0, 24)
        })
        val pin = EditText(act).apply {
            // The PIN field stays left-to-right even in an RTL layout.
            textDirection = View.TEXT_DIRECTION_LTR
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            gravity = Gravity.CENTER
            textSize = 28f
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
            setHint(R.string.lock_hint)
            letterSpacing = 0.4f
        }
        v.addView(pin, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        val msg = TextView(act).apply {
            setTextColor(Color.parseColor("#FF8A80")); gravity = Gravity.CENTER
            setPadding(0, 16, 0, 0)
        }
        v.addView(msg)
        val go = Button(act).apply {
            setText(R.string.unlock); setBackgroundResource(R.drawable.bg_btn)
            setTextColor(Color.BLACK); textSize = 18f
        }
        v.addView(go, LinearLayout.LayoutParams(MATCH_PARENT, 150).apply { topMargin = 40 })

        val tryUnlock = {
            val now = SystemClock.elapsedRealtime()
            if (now < blockedUntil) {
                // Still waiting; a submission now only shows the remaining time.
                msg.text = act.getString(R.string.lock_wait, ((blockedUntil - now) / 1000 + 1).toInt())
            } else if (check(pin.text.toString())) unlock()
            else {
                wrong++
                pin.setText("")
                if (wrong % 5 == 0) {
                    // Every fifth wrong attempt adds thirty more seconds to the wait.
                    blockedUntil = now + (wrong / 5) * 30_000L
                    msg.text = act.getString(R.string.lock_wait, (wrong / 5) * 30)
                } else msg.setText(R.string.lock_wrong)
            }
        }
        go.setOnClickListener { tryUnlock() }
        pin.setOnEditorActionListener { _, _, _ ->
            tryUnlock(); true
        }

        if (Build.VERSION.SDK_INT >= 28) {
            val fp = Button(act).apply {
                text = "👆 " + act.getString(R.string.lock_fingerprint)
                setBackgroundColor(Color.TRANSPARENT); setTextColor(Color.parseColor("#F57C00"))
                setOnClickListener { fingerprint() }
            }
            v.addView(fp, LinearLayout.LayoutParams(MATCH_PARENT, 150).apply { topMargin = 16 })
        }

        root.addView(v, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        view = v

        // Offer the fingerprint right away while the shield is up.
        if (Build.VERSION.SDK_INT >= 28) {
            // The prompt comes shortly after the shield appears, and only if the shield is still
            // up by then.
            Handler(Looper.getMainLooper()).postDelayed({ if (view != null) fingerprint() }, 300)
        }
    }

    private fun unlock() {
        wrong = 0
        view?.let {
            val imm = act.getSystemService(InputMethodManager::class.java)
            // The keyboard is hidden while the view still has its window token.
            imm.hideSoftInputFromWindow(it.windowToken, 0)
            root.removeView(it)
        }
        view = null
    }

    private fun fingerprint() {
        if (Build.VERSION.SDK_INT < 28) return
        try {
            val p = BiometricPrompt.Builder(act)
                .setTitle(act.getString(R.string.lock_title))
                .setNegativeButton(act.getString(R.string.cancel), act.mainExecutor) { _, _ -> }
                .build()
            p.authenticate(CancellationSignal(), act.mainExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    // Only success unlocks; a failed or cancelled prompt leaves the PIN shield in
                    // place.
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = unlock()
                })
        } catch (_: Exception) { /* fallback is the PIN */ }
    }

    private fun hash(pin: String, salt: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // The first input is salt plus PIN; each of the 20000 rounds hashes the previous digest
        // plus the salt.
        var h = (salt + pin).toByteArray()
        // Many rounds make each guess against a stored hash slow.
        repeat(20000) { h = md.digest(h + salt.toByteArray()) }
        // Lowercase hex, 64 characters, which is the form stored in pinHash.
        return h.joinToString("") { "%02x".format(it) }
    }

    /**
     * With no PIN set this is always false. The hex texts are compared as bytes.
     */
    private fun check(pin: String): Boolean =
        enabled && MessageDigest.isEqual(
            hash(pin, store.pinSalt).toByteArray(), store.pinHash.toByteArray())

    /** Set a PIN, or change or remove the current one. */
    fun setup() {
        // With no PIN set, no current PIN is asked for.
        if (!enabled) {
            askNew(); return
        }
        AlertDialog.Builder(act)
            .setTitle(R.string.app_lock)
            .setItems(arrayOf(act.getString(R.string.pin_change), act.getString(R.string.pin_remove))) { _, w ->
                askCurrent {
                    // Item 0 changes the PIN; item 1 removes it.
                    if (w == 0) askNew()
                    else {
                        // An empty hash turns the lock off, because enabled tests for an empty
                        // pinHash.
                        store.pinHash = ""
                        store.pinSalt = ""
                        applySecure()
                        toast(R.string.pin_removed)
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    // A digits-only, left-to-right PIN field.
    private fun pinField() = EditText(act).apply {
        textDirection = View.TEXT_DIRECTION_LTR
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        gravity = Gravity.CENTER; textSize = 24f
    }

    private fun ask(title: Int, then: (String) -> Unit) {
        val e = pinField()
        val box = FrameLayout(act).apply { setPadding(60, 20, 60, 0); addView(e) }
        AlertDialog.Builder(act).setTitle(title).setView(box)
            .setPositiveButton(R.string.ok) { _, _ -> then(e.text.toString()) }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun askCurrent(then: () -> Unit) =
        ask(R.string.pin_current) { if (check(it)) then() else toast(R.string.lock_wrong) }

    private fun askNew() = ask(R.string.pin_new) { a ->
        if (a.length !in 4..8 || a.any { it !in '0'..'9' }) return@ask toast(R.string.pin_short)
        ask(R.string.pin_again) { b ->
            if (a != b) return@ask toast(R.string.pin_mismatch)
            // 16 random bytes give 32 hex characters, new for every PIN set, so the same PIN
            // hashes differently each time.
            val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it) }
            // The salt and hash are written together. The hash is valid only with the salt it was
            // made from.
            store.pinSalt = salt
            store.pinHash = hash(a, salt)
            applySecure()
            toast(R.string.pin_saved)
        }
    }

    private fun toast(id: Int) = Toast.makeText(act, id, Toast.LENGTH_LONG).show()
}
