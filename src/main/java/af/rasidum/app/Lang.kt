package af.rasidum.app

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** The app's language: the Store's choice, or the system's when none is set. */
object Lang {
    /** A context whose configuration carries the Store's language, when one is set. */
    fun wrap(ctx: Context): Context {
        val lang = Store(ctx).lang
        if (lang.isEmpty()) return ctx
        val cfg = Configuration(ctx.resources.configuration)
        cfg.setLocale(Locale.forLanguageTag(lang))
        return ctx.createConfigurationContext(cfg)
    }

    @Suppress("DEPRECATION")
    fun current(ctx: Context): String =
        Store(ctx).lang.ifEmpty { ctx.resources.configuration.locale.language }
}
