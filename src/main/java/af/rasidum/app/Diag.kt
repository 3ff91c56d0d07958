package af.rasidum.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * The last uncaught exception, preserved where its user can reach it.
 *
 * The crash is written to a file beside the app's data, and the next opening of the app reads it
 * back and offers to copy it.
 */
object Diag {
    private fun file(ctx: Context) = File(ctx.applicationContext.filesDir, "last_crash.txt")

    @Volatile
    private var installed = false

    /** Install the uncaught-exception handler once; later calls do nothing. */
    fun install(ctx: Context) {
        if (installed) return
        installed = true
        val app = ctx.applicationContext
        // The earlier handler runs after the report is written, so the usual crash handling still
        // happens.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
                file(app).writeText(
                    "Rasidum ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) " +
                            "· Android ${Build.VERSION.SDK_INT} · ${Build.MODEL}\n" +
                            "thread: ${thread.name}\n\n${trace.take(8000)}")
            }
            previous?.uncaughtException(thread, error)
        }
    }

    /**
     * If the last run died, offer to copy the report. The report file is deleted once read.
     */
    fun showIfAny(act: Activity) {
        val f = file(act)
        if (!f.exists()) return
        // An unreadable file reads as empty and shows nothing.
        val text = runCatching { f.readText() }.getOrDefault("")
        // The file is deleted before the dialog, so a report is offered only once.
        f.delete()
        if (text.isEmpty()) return
        AlertDialog.Builder(act)
            .setTitle("Rasidum closed unexpectedly")
            .setMessage("Please copy this and send it to the developer:\n\n" + text.take(3000))
            .setPositiveButton("Copy") { _, _ ->
                (act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("Rasidum crash", text))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** The kind and message of the root cause, for a user to read. */
    fun why(e: Throwable?): String {
        var cause = e ?: return ""
        // Goes to the deepest cause, and stops at a cause that points to itself.
        while (cause.cause != null && cause.cause !== cause) cause = cause.cause!!
        return "\n(${cause.javaClass.simpleName}: ${cause.message.orEmpty().take(140)})"
    }
}
