/*
 * Runs a browser-based sign-in for the user session and shows a card while no session exists.
 * runBrowserLogin reports its progress as LoginStep values through onStep. It starts a pairing
 * code, opens the approve URL, and polls until the code is approved, denied, expired or out of
 * attempts. After approval it verifies the token hash, stores the session and checks it against
 * the stored credentials. UserLoginCard reads UserSessionState.signedIn, which runBrowserLogin
 * refreshes once a session is handled.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import nl.zenrolor.voicepilot.ZenrolorApp
import nl.zenrolor.voicepilot.net.ApiResult
import nl.zenrolor.voicepilot.net.AuthResult
import nl.zenrolor.voicepilot.net.BrowserLoginClient

/**
 * Browser-login voor de gebruikerssessie: koppelcode → approve-URL in de browser → poll →
 * verify van de token-hash → sessie opslaan → sessiecontrole met de gekoppelde credentials.
 */

internal sealed interface LoginStep {
    data object Idle : LoginStep
    data object Starting : LoginStep
    data class Waiting(val code: String) : LoginStep
    data object Verifying : LoginStep
    data class Failed(val message: String) : LoginStep
}

/**
 * Eén sign-in-poging; geeft `true` zodra de sessie gezet en gecontroleerd is. `pollMs`/`maxPolls`
 * bepalen het wachtvenster.
 */
internal suspend fun runBrowserLogin(
    client: BrowserLoginClient,
    open: (String) -> Boolean,
    onStep: (LoginStep) -> Unit,
    pollMs: Long = 2_000,
    maxPolls: Int = 300,
): Boolean {
    onStep(LoginStep.Starting)
    // When start() returns null, the attempt fails before any browser is opened or any poll is
    // made.
    val start = withContext(Dispatchers.IO) { client.start() }
        ?: return run { onStep(LoginStep.Failed("Inloggen kon niet starten. Probeer het opnieuw.")); false }

    if (!open(client.approveUrl(start.code))) {
        onStep(LoginStep.Failed("De browser kon niet worden geopend."))
        return false
    }
    onStep(LoginStep.Waiting(start.code))

    // Each round waits first and then polls, so the first poll comes pollMs after opening. With
    // the defaults, 300 rounds of 2000 ms give a window of about 600 seconds.
    repeat(maxPolls) {
        delay(pollMs)
        // A null poll result skips this round without failing, but it still uses up one of the
        // maxPolls attempts. Statuses not matched below also continue polling.
        val poll = withContext(Dispatchers.IO) { client.poll(start.code) } ?: return@repeat
        when (poll.status) {
            "denied" -> { onStep(LoginStep.Failed("De koppeling is geweigerd.")); return false }
            "expired" -> { onStep(LoginStep.Failed("De code is verlopen.")); return false }
            "approved" -> {
                val hash = poll.tokenHash
                if (hash == null) { onStep(LoginStep.Failed("Inloggen is niet gelukt.")); return false }
                onStep(LoginStep.Verifying)
                val r = withContext(Dispatchers.IO) { ZenrolorApp.userSessions.auth.verifyMagicLinkHash(hash) }
                if (r !is AuthResult.Ok) {
                    onStep(LoginStep.Failed((r as AuthResult.Failed).message)); return false
                }
                if (!ZenrolorApp.userSessions.accept(r.session)) {
                    onStep(LoginStep.Failed("Opslaan van de sessie is mislukt.")); return false
                }

                // With no stored credentials, check stays null and the login counts as successful.
                // Only a Failure with code account_mismatch rejects the session; any other failure
                // still lets the login succeed.
                val check = ZenrolorApp.credentials.load()?.let {
                    withContext(Dispatchers.IO) { ZenrolorApp.api.sessionCheck(it) }
                }
                if (check is ApiResult.Failure && check.code == "account_mismatch") {
                    // The session already accepted above is invalidated before refresh, so
                    // signedIn does not report the rejected account as logged in.
                    ZenrolorApp.userSessions.invalidate()
                    onStep(LoginStep.Failed("Dit account hoort niet bij dit gekoppelde toestel. Log in met het account waarmee je de app hebt gekoppeld."))
                    UserSessionState.refresh()
                    return false
                }
                // Refreshing here lets UserLoginCard observe the new signed-in state and hide
                // itself.
                UserSessionState.refresh()
                onStep(LoginStep.Idle)
                return true
            }
        }
    }
    // This point is reached only when every poll ended without approved, denied or expired. It is
    // shown to the user the same way as an expired code.
    onStep(LoginStep.Failed("De code is verlopen."))
    return false
}

@Composable
fun UserLoginCard() {
    val signedIn by UserSessionState.signedIn.collectAsState()
    // The early return means nothing is composed once signed in. collectAsState recomposes the
    // card whenever signedIn changes.
    if (signedIn) return

    Surface(
        shape = RoundedCornerShape(WebTokens.radiusLg),
        color = WebTokens.card,
        border = BorderStroke(1.dp, WebTokens.border),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(WebTokens.s5),
            verticalArrangement = Arrangement.spacedBy(WebTokens.s3),
        ) {
            Text(
                "NIET INGELOGD",
                style = kpStyle(10f, FontWeight.Bold, WebTokens.textSubtle)
                    .copy(letterSpacing = 2.sp),
            )
            Text(
                "Stem → web-billing (bun-rank opkomt aan)",
                style = WebTokens.body.copy(fontWeight = FontWeight.Bold),
            )
            Text(
                "Voor web-API-calls (SpendAndDraft, list_agents, coach) heb je een Zenrolor-account. Het bun-rank-paneel wordt actief zodra je bent ingelogd.",
                style = WebTokens.small, color = WebTokens.textMuted,
            )
        }
    }
}
