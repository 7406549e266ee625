package nl.zenrolor.voicepilot.net

/** Redeems a one-time pairing code for a device credential (the only unauthenticated call). */
class PairingClient(private val http: NativeApiClient = NativeApiClient()) {

    /** The credentials carry [baseUrl] as the server for every later call. */
    fun redeem(baseUrl: String, code: String?, device: DeviceDescription): Pair<PairingResult, PilotCredentials?> {
        val normalized = normalizeCode(code.orEmpty())
        if (!isValidCodeFormat(normalized)) return PairingResult.Failure("invalid_code") to null
        val deviceJson = CanonicalJson.obj(
            linkedMapOf(
                "label" to device.label,
                "binding_id" to device.bindingId,
                "brand" to device.brand,
                "model" to device.model,
                "os_version" to device.osVersion,
                "app_version" to device.appVersion,
                "bridge_version" to device.bridgeVersion,
            ),
        )
        val body = "{" + CanonicalJson.field("action", "redeem") + "," + CanonicalJson.field("code", normalized) +
            ",\"device\":" + deviceJson + "}"
        val result = http.post(baseUrl.trimEnd('/') + PATH, body, emptyMap()) {
            NativeApiClient.json.decodeFromString<PairingResponse>(it)
        }
        return when (result) {
            is ApiResult.Failure -> PairingResult.Failure(result.code) to null
            is ApiResult.Ok -> {
                val r = result.value
                PairingResult.Paired(r.device_id, r.schema_version) to
                    PilotCredentials(r.device_id, r.credential_id, r.device_secret, baseUrl)
            }
        }
    }

    companion object {
        const val PATH = "/api/public/native/pairing"
        private val CODE = Regex("[A-Z0-9]{6,12}")

        /** Upper-cased, without spaces and dashes. */
        fun normalizeCode(raw: String): String = raw.uppercase().filterNot { it.isWhitespace() || it == '-' }

        fun isValidCodeFormat(code: String?): Boolean = code != null && CODE.matches(code)
    }
}
