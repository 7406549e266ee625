package nl.zenrolor.voicepilot.net

import nl.zenrolor.voicepilot.telecom.ObservedLine

/**
 * The capabilities body and its pure field mapping.
 *
 * The network-wire encodings that differ from the UI enums:
 *  - `slot_label`     from the stable device key (`slot:<n>` / `sub:<value>`);
 *  - `sim_type`       from the three-state `embedded` flag.
 */
object CapabilityReport {
    /**
     * The OEM feature-test keys Android reports; by default each is sent with
     * the value `"unknown"`.
     */
    val OEM_CAPABILITY_KEYS: List<String> =
        listOf("call_screening_ai", "text_call", "device_voicemail")

    /**
     * The stable slot token for a line; null when no device key is observed
     * (such a line is omitted). Prefers `slot:<n>`, else `sub:<subscriptionId>`.
     */
    fun slotLabel(line: ObservedLine): String? = when {
        // A negative slot index is not treated as a slot and falls through to the subscription id,
        // so slotIndex -1 with subscriptionId 7 gives sub:7.
        line.slotIndex != null && line.slotIndex >= 0 -> "slot:${line.slotIndex}"
        line.subscriptionId != null -> "sub:${line.subscriptionId}"
        else -> null
    }

    /**
     * The wire `NativeLine` list for observed lines: only lines carrying a
     * `lineKey` AND a stable `slotLabel`.
     * De-duplicated on `lineKey` so one line is never sent twice.
     */
    fun linesFrom(lines: List<ObservedLine>): List<NativeLineReport> =
        lines.mapNotNull { line ->
            val lineKey = line.lineKey ?: return@mapNotNull null
            // A line with a lineKey but neither a usable slot nor a subscription id is dropped
            // rather than sent with a null slot_label.
            val slotLabel = slotLabel(line) ?: return@mapNotNull null
            // Provider is trimmed and cut to 60 characters, and a blank name becomes null, which
            // the body writes as JSON null.
            NativeLineReport(
                lineKey = lineKey,
                slotLabel = slotLabel,
                simType = simType(line.embedded),
                provider = line.carrierName?.trim()?.take(60)?.ifBlank { null },
            )
        }.distinctBy { it.lineKey }

    /** `physical` / `esim` / `unknown` (the wire enum) from the embedded flag. */
    fun simType(embedded: Boolean?): String = when (embedded) {
        // Embedded true maps to esim and false to physical; an unobserved flag is sent as unknown
        // instead of being guessed.
        true -> "esim"
        false -> "physical"
        null -> "unknown"
    }

    /** `default` / `not_default` (the wire enum) from the role flag. */
    fun dialerStatus(isDefaultDialer: Boolean): String = if (isDefaultDialer) "default" else "not_default"

    /**
     * Encodes the capabilities body. Lines are emitted in the order the caller
     * passes (never re-sorted here). Key order follows the fixed `capabilities`
     * wire fields, with sorted nested keys for the dynamic `oem_capabilities`
     * object. String values are quoted and escaped.
     */
    fun body(
        deviceId: String,
        dialerStatus: String,
        lines: List<NativeLineReport>,
        appVersion: String? = null,
        screeningStatus: String? = null,
        osVersion: String? = null,
        measuredAt: String? = null,
        oemCapabilities: Map<String, String> = OEM_CAPABILITY_KEYS.associateWith { "unknown" },
    ): String {
        val out = StringBuilder()
        out.append('{')
        out.append(CanonicalJson.field("action", "capabilities")).append(',')
        out.append(CanonicalJson.field("device_id", deviceId)).append(',')
        out.append(CanonicalJson.field("default_dialer_status", dialerStatus)).append(',')
        out.append(CanonicalJson.field("app_version", appVersion)).append(',')
        out.append(CanonicalJson.field("screening_role_status", screeningStatus)).append(',')
        out.append(CanonicalJson.field("os_version", osVersion)).append(',')
        out.append(CanonicalJson.field("measured_at", measuredAt)).append(',')
        // The count is the size of the list passed in, so it always equals the number of entries
        // written under lines.
        out.append(CanonicalJson.quote("active_line_count")).append(':').append(lines.size).append(',')
        // OEM capabilities: sorted keys for a stable body.
        out.append(CanonicalJson.quote("oem_capabilities")).append(':').append('{')
        // Sorting makes the body identical whatever the iteration order of the supplied map; with
        // the defaults the order is call_screening_ai, device_voicemail, text_call.
        oemCapabilities.entries.sortedBy { it.key }.forEachIndexed { index, entry ->
            if (index > 0) out.append(',')
            // Each OEM value is written as a JSON string, so unknown is sent quoted, not as null.
            out.append(CanonicalJson.field(entry.key, entry.value))
        }
        out.append('}').append(',')
        out.append(CanonicalJson.quote("lines")).append(':').append('[')
        // A separator is written before every entry except the first, so an empty list yields []
        // and no trailing comma appears.
        lines.forEachIndexed { index, line ->
            if (index > 0) out.append(',')
            out.append('{')
            out.append(CanonicalJson.field("line_key", line.lineKey)).append(',')
            out.append(CanonicalJson.field("slot_label", line.slotLabel)).append(',')
            out.append(CanonicalJson.field("sim_type", line.simType)).append(',')
            out.append(CanonicalJson.field("provider", line.provider)).append(',')
            // These three fields go through field(), so their values are sent as quoted strings,
            // and null ones as JSON null.
            out.append(CanonicalJson.field("wifi_calling", line.wifiCalling)).append(',')
            out.append(CanonicalJson.field("volte", line.volte)).append(',')
            out.append(CanonicalJson.field("data_switching", line.dataSwitching))
            out.append('}')
        }
        out.append(']').append('}')
        return out.toString()
    }
}
