/*
 * Renders the overflow button and a dropdown whose visibility lives in the caller-owned menuOpen
 * state, so the button and every item toggle that same flag. Each item closes the menu first, then
 * either changes shared state (the refresh counter or the about flag) or calls a callback supplied
 * by the caller.
 */
package nl.zenrolor.voicepilot.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Top app bar actions: the overflow button and its menu (Refresh, About, Voice test, Phone tools).
@Composable
internal fun RowScope.TopAppBarActions(
    menuOpen: MutableState<Boolean>,
    onOpenVoiceTest: () -> Unit,
    onOpenPhoneTools: () -> Unit,
    refreshTickState: MutableIntState,
    aboutOpenState: MutableState<Boolean>,
) {
    // Only opens the menu; the DropdownMenu below reads this flag to decide whether it is
    // expanded.
    IconButton(onClick = { menuOpen.value = true }) {
        Icon(Icons.Filled.MoreVert, contentDescription = "Menu")
    }
    // A tap outside the menu or a back press asks to dismiss, which clears the flag.
    DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
        // Each tap raises the counter by one, for example from 3 to 4, so code reading
        // refreshTickState sees a new value every time.
        DropdownMenuItem(
            text = { Text("Refresh") },
            onClick = {
                menuOpen.value = false
                refreshTickState.intValue++ // bump the refresh tick
            },
        )
        DropdownMenuItem(
            text = { Text("About ZenroLor Dialer") },
            onClick = {
                menuOpen.value = false
                aboutOpenState.value = true
            },
        )
        HorizontalDivider()
        DropdownMenuItem(
            text = { Text("Voice test") },
            onClick = {
                menuOpen.value = false
                onOpenVoiceTest()
            },
        )
        DropdownMenuItem(
            text = { Text("Phone tools") },
            onClick = {
                menuOpen.value = false
                onOpenPhoneTools()
            },
        )
    }
}
