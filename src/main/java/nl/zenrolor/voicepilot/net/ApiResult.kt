package nl.zenrolor.voicepilot.net

/** Outcome of a server call: the decoded value, or the server's error code. */
sealed interface ApiResult<out T> {
    /**
     * Unit for calls that only acknowledge.
     */
    data class Ok<T>(val value: T) : ApiResult<T>

    /** [code] is the server's `{"error": code}`, else `http_<status>` or `network_error`. */
    data class Failure(val code: String) : ApiResult<Nothing>
}
