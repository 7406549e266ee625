package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.MutableState

import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.net.ExistingContactsResponse
import nl.zenrolor.voicepilot.net.PilotCredentials
import nl.zenrolor.voicepilot.net.SiteInfoResponse

/**
 * Params for the duplicate-probe. `organisation_id` is only included when
 * the site is known; blank phone and email are sent as null.
 * Returns null if the check fails.
 */
internal suspend fun checkExistingContact(
    creds: PilotCredentials,
    dom: String,
    site: SiteInfoResponse?,
    phone: String,
    email: String,
): ApiResult<ExistingContactsResponse>? = try {
    // Organisation id is sent only when the site is known, so an unknown site's id never scopes
    // the probe.
    ZenrolorApp.api.checkExistingContact(
        creds,
        dom,
        site?.organisation_id.takeIf { site?.known == true },
        phone.ifBlank { null },
        email.ifBlank { null },
    )
} catch (_: Throwable) {
    // Every throwable, including network failures, collapses to null, so callers cannot tell a
    // failed check from any other error.
    null
}
