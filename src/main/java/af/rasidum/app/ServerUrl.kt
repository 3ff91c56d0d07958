package af.rasidum.app

import java.net.URI

/** The family server's base URL, and the one page under it that the app trusts. */
object ServerUrl {
    /**
     * http or https with a host; query and fragment dropped; the path ends in "/".
     * Anything else throws IllegalArgumentException.
     */
    fun normalize(url: String): String {
        val u = URI.create(url.trim())
        val scheme = u.scheme?.lowercase()
        require((scheme == "http" || scheme == "https") && !u.host.isNullOrEmpty()) { "server url" }
        val path = u.rawPath.orEmpty()
        return "$scheme://${u.rawAuthority}$path" + if (path.endsWith("/")) "" else "/"
    }

    /** True when [url], without query and fragment, is exactly [base] + [page]. */
    fun trustedPage(url: String, base: String, page: String): Boolean =
        url.substringBefore('#').substringBefore('?') == base + page
}
