package nl.zenrolor.voicepilot.ui

import nl.zenrolor.voicepilot.net.MailOverviewAliasDto

/**
 * Puur (Android-vrij, unit-bare) filter/groep-logica van het MailApp-@-overzicht.
 * `disabled` = `status != "active"` (inactief/uitgeschakeld).
 */
object MailOverviewModel {

    /** Filters van de (inklapbare) filterbalk. */
    enum class Filter(val label: String) {
        All("Totaal"), Favorite("Favoriet"), Unread("Ongelezen"), Person("Privé"),
        Business("Zakelijk"), CustomerCard("Klantkaart"),
        Active("Actief"), Inactive("Inactief"), Disabled("Uitgeschakeld"),
    }

    /** Profiel-chip: (id, label, aantal) — id = `profileId`, label = `profileLabel` uit het DTO. */
    data class ProfileChip(val id: String, val label: String, val count: Int)

    /**
     * Any status other than exactly "active" counts as disabled, so a null, misspelled or
     * differently cased status hides the alias from every filter except Disabled.
     */
    private fun MailOverviewAliasDto.disabled() = status != "active"

    /** Aantal per filter over `list` — telt alleen niet-disabled aliassen, behalve bij Active/Disabled. */
    fun count(list: List<MailOverviewAliasDto>, f: Filter): Int =
        list.count { a ->
            val d = a.disabled()
            // Only Active and Disabled may count disabled aliases; Active admits none by
            // definition, so the totals match what filter() shows for each chip.
            when (f) {
                Filter.All -> !d
                Filter.Favorite -> a.isFavorite && !d
                Filter.Unread -> a.unread > 0 && !d
                Filter.CustomerCard -> a.hasCustomerCard && !d
                Filter.Active -> a.status == "active"
                // Inactive here means "not forwarding", a different state from Disabled; an alias
                // can be enabled yet inactive.
                Filter.Inactive -> !a.forwarding && !d
                Filter.Disabled -> d
                Filter.Person -> !d && !a.isBusiness
                Filter.Business -> !d && a.isBusiness
            }
        }

    /** Profiel-chips over niet-uitgeschakelde aliassen, `profileId != null`, gesorteerd op label. */
    fun profileChips(list: List<MailOverviewAliasDto>): List<ProfileChip> =
        list
            .filter { it.profileId != null && !it.disabled() }
            .groupBy { it.profileId!! }
            .map { (id, xs) -> ProfileChip(id, xs.first().profileLabel ?: "Profiel", xs.size) }
            .sortedBy { it.label }

    /**
     * Filter + zoek: disabled alleen bij [Filter.Disabled];
     * vergrendeld profiel ([profile]) eerst; daarna filter; dan zoek (`aliasAddress`+`title`+`subtitle`).
     */
    fun filter(
        list: List<MailOverviewAliasDto>,
        f: Filter,
        profile: String?,
        q: String,
    ): List<MailOverviewAliasDto> =
        list.filter { a ->
            if (a.disabled() && f != Filter.Disabled) return@filter false
            // A locked profile narrows every filter, including Disabled, and aliases without a
            // profileId never match a non-null profile.
            if (profile != null && a.profileId != profile) return@filter false
            val ok = when (f) {
                Filter.All -> true
                Filter.Favorite -> a.isFavorite
                Filter.Unread -> a.unread > 0
                Filter.CustomerCard -> a.hasCustomerCard
                Filter.Active -> a.status == "active"
                Filter.Inactive -> !a.forwarding
                Filter.Disabled -> a.disabled()
                Filter.Person -> !a.isBusiness
                Filter.Business -> a.isBusiness
            }
            if (!ok) return@filter false
            // The query is trimmed and matched case-insensitively against the values that are there.
            if (q.isBlank()) true else listOfNotNull(a.aliasAddress, a.title, a.subtitle)
                .joinToString(" ").contains(q.trim(), true)
        }

    /** Ongelezen + actief (disabled uitgesloten), voor bulk-gelezen. */
    fun unreadAliases(list: List<MailOverviewAliasDto>): List<MailOverviewAliasDto> =
        list.filter { !it.disabled() && it.unread > 0 }

    /** Badge-weergave: `n` > 99 valt terug op `"99+"`, anders `"$n"`. */
    fun badge(n: Int): String = if (n > 99) "99+" else n.toString()
}
