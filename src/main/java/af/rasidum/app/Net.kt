package af.rasidum.app

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** The family server's API, and the page's requests under the server base. */
object Net {
    private const val CONNECT_MS = 15_000
    private const val READ_MS = 20_000

    /**
     * POST [body] to `<server>api/<action>`. A status of 400 or more, or "ok": false, throws
     * [ApiError]; no connection, a timeout or an unreadable reply throw IOException.
     */
    fun post(server: String, action: String, body: JSONObject, token: String): JSONObject {
        val c = URL(ServerUrl.normalize(server) + "api/" + action).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.connectTimeout = CONNECT_MS
            c.readTimeout = READ_MS
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.setRequestProperty("Authorization", "Bearer $token")
            c.outputStream.use { it.write(E2E.utf8(body.toString())) }
            val code = c.responseCode
            val text = (if (code >= 400) c.errorStream else c.inputStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
            val j = runCatching { JSONObject(text) }.getOrNull()
            if (code >= 400) throw ApiError(code, j?.optString("error").orEmpty())
            if (j == null) throw IOException("unreadable reply")
            if (!j.optBoolean("ok", true)) throw ApiError(code, j.optString("error"))
            return j
        } finally {
            c.disconnect()
        }
    }

    /**
     * Fetch a GET under [base] with the WebView's user agent [userAgent]. Any other request, or a
     * failed fetch, gives null, so the WebView loads it itself.
     */
    fun webIntercept(base: String, r: WebResourceRequest, userAgent: String): WebResourceResponse? {
        val url = r.url.toString()
        if (r.method != "GET" || !url.startsWith(base)) return null
        return runCatching {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = CONNECT_MS
            c.readTimeout = READ_MS
            r.requestHeaders?.forEach { (k, v) -> c.setRequestProperty(k, v) }
            c.setRequestProperty("User-Agent", userAgent)
            val code = c.responseCode
            val type = c.contentType.orEmpty()
            val charset = type.substringAfter("charset=", "").substringBefore(';').trim()
            val headers = c.headerFields.filterKeys { it != null }.mapValues { it.value.joinToString(", ") }
            WebResourceResponse(
                type.substringBefore(';').trim().ifEmpty { "application/octet-stream" },
                charset.ifEmpty { null }, code, c.responseMessage?.ifEmpty { null } ?: "OK",
                headers, if (code >= 400) c.errorStream else c.inputStream)
        }.getOrNull()
    }
}
