/*
 * Draws the login card body purely from the two shared state holders: the current step decides the
 * explanatory text, its colour, the button label and whether Cancel appears. User actions go out
 * only by writing to that same state, with no callbacks. The main button only increments the run
 * counter; starting a login is left to whatever observes it. Cancel increments the same counter
 * and also resets the step.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Body van de login-kaart: titel, een toelichting die de huidige [LoginStep] volgt
 * (of de foutmelding), de Inloggen-knop en, zolang een stap bezig is, Annuleren.
 *
 * [runState] is de teller die een nieuwe poging start; Annuleren gebruikt 'm ook.
 */
@Composable
internal fun UserLoginCardContent(
    step: MutableState<LoginStep>,
    runState: MutableIntState,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Inloggen in je browser",
            color = WebTokens.foreground,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = when (val s = step.value) {
                LoginStep.Idle -> "Log in met je Acme-account voor Recent, voicemail, je eigen nummers en nummers bewerken."
                LoginStep.Starting -> "Browser openen…"
                LoginStep.Verifying -> "Inloggen…"
                is LoginStep.Waiting -> "Keur de inlogcode ${s.code} goed in je browser. Daarna gaat de app vanzelf verder."
                is LoginStep.Failed -> s.message
            },
            color = if (step.value is LoginStep.Failed) WebTokens.destructive else WebTokens.mutedForeground,
            fontSize = 14.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Busy is true for Starting, Waiting and Verifying. Idle and Failed are not busy, so
            // only those two enable the main button and hide Cancel.
            val busy = step.value == LoginStep.Starting || step.value is LoginStep.Waiting || step.value == LoginStep.Verifying
            Button(
                onClick = { runState.intValue++ },
                enabled = !busy,
                modifier = Modifier.heightIn(min = 44.dp),
                colors = ButtonDefaults.buttonColors(containerColor = WebTokens.primary),
            ) {
                Text(
                    text = if (step.value is LoginStep.Idle || step.value is LoginStep.Failed) "Inloggen" else "Bezig…",
                    fontSize = 15.sp,
                )
            }
            // Annuleren alleen als er echt een stap bezig is.
            if (busy) {
                OutlinedButton(
                    onClick = { runState.intValue++; step.value = LoginStep.Idle },
                    modifier = Modifier.heightIn(min = 44.dp),
                ) { Text("Annuleren", fontSize = 15.sp) }
            }
        }
    }
}
