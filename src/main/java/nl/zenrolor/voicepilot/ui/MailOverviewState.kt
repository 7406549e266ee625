package nl.zenrolor.voicepilot.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import nl.zenrolor.voicepilot.net.MailOverviewAliasDto

/**
 * In-sessie (proces-scope, niet persistent) onthoudbare MailApp-schermlaag: filter,
 * gekozen profiel, zoekterm, filterbalk open/dicht en de cache voor terugkeren zonder
 * opnieuw laden.
 */
object MailOverviewState {
    /**
     * Compose state on a process-wide object: values survive leaving and re-entering the screen
     * but not process death, and every composable reading them recomposes on change.
     */
    var filter by mutableStateOf(MailOverviewModel.Filter.All)
    var profile by mutableStateOf<String?>(null)
    var q by mutableStateOf("")
    var filtersOpen by mutableStateOf(false)
    /**
     * null means nothing loaded yet, which differs from an empty list meaning loaded with no
     * aliases.
     */
    var cached by mutableStateOf<List<MailOverviewAliasDto>?>(null)
}
