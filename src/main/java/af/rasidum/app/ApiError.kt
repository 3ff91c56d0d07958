package af.rasidum.app

import java.io.IOException

/**
 * A server refusal with its HTTP code attached.
 */
class ApiError(val code: Int, val error: String) : IOException("$code $error")
