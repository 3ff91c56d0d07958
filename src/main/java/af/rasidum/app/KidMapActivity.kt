/*
 * Shows the server's kid map page in a WebView, either full screen or embedded in another screen,
 * and exposes a RasidumKid JavaScript object to it. setup normalizes the server URL, restricts the
 * WebView settings, registers the bridge, and installs a client that keeps the view on kidmap.html
 * before loading the page. The bridge forwards three actions using the stored token. For config it
 * rewrites the response: it applies it to Store, substitutes the locally decrypted parents,
 * replaces the encrypted own location with plain coordinates, and strips key and other fields.
 */
package af.rasidum.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Kid map — both as full screen and as an embedded view.
 * JS bridge RasidumKid.post(action, body): proxies a few allowed actions; own location is decrypted locally.
 */
class KidMapActivity : Activity() {
    override fun attachBaseContext(b: Context) { super.attachBaseContext(Lang.wrap(b)) }
    override fun onResume() { super.onResume(); ScreenGuard.apply(this, Store(this)) }
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Light status bar over the light page.
        window.statusBarColor = android.graphics.Color.parseColor("#FFF6EC")
        window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        // When the device is not paired, the activity closes before any WebView is built.
        if (!Store(this).paired) { finish(); return }
        val wv = WebView(this)
        setContentView(wv)
        Compat.insets(this)
        setup(this, wv, false)
    }

    companion object {
        fun setup(act: Activity, wv: WebView, embed: Boolean) {
            val store = Store(act)
            // If the server URL cannot be normalized, setup returns without loading a page, which
            // leaves the full-screen view blank.
            val base = runCatching { ServerUrl.normalize(store.server) }.getOrNull() ?: return
            WebView.setWebContentsDebuggingEnabled(false)
            ScreenGuard.apply(act, store)
            wv.settings.javaScriptEnabled = true
            wv.settings.domStorageEnabled = true
            wv.settings.allowFileAccess = false
            wv.settings.allowContentAccess = false
            wv.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            wv.addJavascriptInterface(object {
                @JavascriptInterface fun post(action: String, body: String): String {
                    // Without consent or a token, the bridge answers {"ok":false} and makes no
                    // network call.
                    val tok = (if (store.consentAccepted) store.token else null) ?: return "{\"ok\":false}"
                    if (action !in setOf("config", "labels", "avatar_get"))
                        return "{\"ok\":false}"
                    return try {
                        // An empty body is sent as an empty JSON object.
                        val resp = Net.post(store.server, action,
                            org.json.JSONObject(body.ifEmpty { "{}" }), tok)
                        if (action == "config") {
                            store.applyConfig(resp)
                            resp.put("parents", org.json.JSONArray(store.parentsJson))
                            // The last queued fix is preferred as the child's own location.
                            // Otherwise "me" is decrypted with the context loc:<member>:<t>; for
                            // example, member 7 and t 1700 give "loc:7:1700". The t value is then
                            // put back on the result.
                            val sent = store.queue().lastOrNull() ?: Keys.familyKey(store)?.let { k ->
                                resp.optJSONObject("me")?.let { m ->
                                    E2E.open(k, "loc:${store.e2eMember}:${m.optLong("t")}", m.optString("enc"))
                                        ?.put("t", m.optLong("t"))
                                }
                            }
                            // If neither source gives a location, "me" is removed so the page
                            // never receives the encrypted form.
                            if (sent != null) resp.put("me", org.json.JSONObject()
                                .put("lat", sent.getDouble("lat")).put("lng", sent.getDouble("lng"))
                                .put("t", sent.optLong("t")))
                            else resp.remove("me")
                            resp.remove("e2e"); resp.remove("places")
                            resp.remove("numbers"); resp.remove("lost_phone")
                        }
                        resp.toString()
                    } catch (e: ApiError) { "{\"ok\":false,\"error\":\"${e.error}\"}" }
                    catch (_: Exception) { "{\"ok\":false,\"offline\":true}" }
                }
                @JavascriptInterface fun lang(): String = Lang.current(act)
                // In embedded mode close does nothing.
                @JavascriptInterface fun close() { act.runOnUiThread { if (!embed) act.finish() } }
                @JavascriptInterface fun expand() {
                    act.runOnUiThread { act.startActivity(
                        Intent(act, KidMapActivity::class.java)) }
                }
            }, "RasidumKid")
            val userAgent = wv.settings.userAgentString
            wv.webViewClient = object : WebViewClient() {
                override fun onPageStarted(v: WebView, url: String, icon: Bitmap?) {
                    // Any page that is not the trusted kidmap.html is stopped and loses the bridge
                    // before its scripts can call it.
                    if (!ServerUrl.trustedPage(url, base, "kidmap.html")) {
                        v.stopLoading(); v.removeJavascriptInterface("RasidumKid")
                    }
                }
                // Every resource request goes through Net.webIntercept with the base URL and the
                // user agent captured earlier.
                override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest): WebResourceResponse? =
                    Net.webIntercept(base, r, userAgent)
                // The trusted page loads in place. Listed schemes are handed to another app
                // through ACTION_VIEW, with launch failures ignored. All other navigation is
                // blocked.
                override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                    if (ServerUrl.trustedPage(r.url.toString(), base, "kidmap.html")) return false
                    if (r.url.scheme in setOf("https", "http", "geo", "google.navigation", "tel"))
                        runCatching { act.startActivity(Intent(Intent.ACTION_VIEW, r.url)) }
                    return true
                }
            }
            if (embed) {
                // Rounded corners + keep touch gestures inside the WebView.
                wv.outlineProvider = object : android.view.ViewOutlineProvider() {
                    override fun getOutline(v: android.view.View, o: android.graphics.Outline) {
                        // The 18 dp corner radius is converted to pixels.
                        o.setRoundRect(0, 0, v.width, v.height,
                            18 * v.resources.displayMetrics.density)
                    }
                }
                wv.clipToOutline = true
                // While a gesture is in progress, the parent may not intercept it, which is
                // released on UP or CANCEL. Returning false still lets the WebView handle the
                // event.
                wv.setOnTouchListener { v, ev ->
                    v.parent?.requestDisallowInterceptTouchEvent(
                        ev.action != android.view.MotionEvent.ACTION_UP
                            && ev.action != android.view.MotionEvent.ACTION_CANCEL)
                    false
                }
            }
            // Embedded mode adds ?embed=1 to the page URL.
            wv.loadUrl("${base}kidmap.html${if (embed) "?embed=1" else ""}")
        }
    }
}
