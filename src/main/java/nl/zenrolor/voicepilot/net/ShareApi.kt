/*
 * Builds the request body for the native share endpoint by concatenating canonical JSON fields in
 * a fixed order; the path and character limit are exposed as constants.
 */
package nl.zenrolor.voicepilot.net

/**
 * Pure builder voor de native share-API.
 */
object ShareApi {
    const val PATH = "/api/public/native/share"
    /** Maximaal aantal tekens. */
    const val MAX_CHARS = 4096

    /**
     * `action=create`-request-JSON. Veld-volgorde action→device_id→text.
     */
    fun createBody(deviceId: String?, text: String): String {
        val sb = StringBuilder()
        sb.append('{')
        sb.append(CanonicalJson.field("action", "create")).append(',')
        sb.append(CanonicalJson.field("device_id", deviceId)).append(',')
        // The last field takes no trailing comma, so the closing brace yields valid JSON.
        sb.append(CanonicalJson.field("text", text))
        sb.append('}')
        return sb.toString()
    }
}
