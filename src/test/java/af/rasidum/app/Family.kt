package af.rasidum.app

import af.rasidum.stubs.AndroidKeyStoreStandIn
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.Closeable
import java.io.File
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * One paired child device and its family's server, the stand-in in stubs/, started on a free
 * port with the member of stubs/state.json, under its own token and [config] unless [sample].
 * The family key is wrapped for this device's own key, as a parent would.
 */
class Family(
    paired: Boolean = true,
    sample: Boolean = false,
    config: Family.() -> JSONObject = { JSONObject() },
) : Closeable {
    val store = Store(RuntimeEnvironment.getApplication())
    val fk = E2E.rnd(32)
    private val stateFile: File = File.createTempFile("family", ".json")
    private val proc: Process
    val base: String
    val token: String

    init {
        AndroidKeyStoreStandIn.register()
        Keys.forget()
        val members = JSONObject(File("stubs/state.json").readText()).getJSONObject("members")
        val demo = members.keys().next()
        val member = members.getJSONObject(demo)
        token = if (sample) demo else TOKEN
        if (!sample) member.put("config", config())
        member.getJSONObject("config").put("e2e", JSONObject().put("member", MEMBER).put("fam", FAM)
            .put("device", 11).put("kid", E2E.keyId(fk)).put("wrapped", E2E.wrap(fk, Keys.device(store).pub)))
        stateFile.writeText(JSONObject().put("members", JSONObject().put(token, member)).toString())
        proc = ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--state", stateFile.path)
            .redirectErrorStream(true).start()
        base = proc.inputStream.bufferedReader().readLine().substringAfter("listening on ") + "fam/"
        store.server = base
        if (paired) store.token = token
    }

    /** What the member has sent, as the stand-in keeps it. */
    fun sent(): JSONObject =
        JSONObject(stateFile.readText()).getJSONObject("members").getJSONObject(token)

    fun seal(ctx: String, o: JSONObject) = E2E.seal(fk, ctx, o)

    override fun close() {
        proc.destroy()
        proc.waitFor()
        stateFile.delete()
    }

    companion object {
        const val TOKEN = "child-token"
        const val MEMBER = 7
        const val FAM = 3

        /** The page's bridge, called as the page's script calls it. */
        fun bridge(wv: WebView): (String, String) -> JSONObject {
            val o = shadowOf(wv).getJavascriptInterface("RasidumKid")
            val m = o.javaClass.getMethod("post", String::class.java, String::class.java)
            m.isAccessible = true
            return { action, body -> JSONObject(m.invoke(o, action, body) as String) }
        }

        fun request(url: String, method: String = "GET") = object : WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = method
            override fun getRequestHeaders() = mapOf("Accept" to "text/html")
        }
    }
}
