package nl.zenrolor.voicepilot.ui

/**
 * Rolstatus voor de gebruiker-gerichte flow. `ROLE_DIALER` kan aan staan zonder dat de app al de
 * standaard-dialerpackage is; daarom is package-readiness apart essentieel.
 */
data class PilotRoleStatus(
    val dialerRoleHeld: Boolean,
    val defaultDialerPackage: Boolean,
    val screeningRoleHeld: Boolean,
    val screeningRoleAvailable: Boolean = true,
) {
    /**
     * The dialer role alone is not enough; the app must also be the default dialer package.
     */
    val inCallReady: Boolean
        get() = dialerRoleHeld && defaultDialerPackage
    val screeningReady: Boolean
        get() = screeningRoleHeld
    /** A device without the call-screening role cannot hold it, so it is not counted as missing. */
    val fullyReady: Boolean
        get() = inCallReady && (screeningReady || !screeningRoleAvailable)

    /**
     * Order is fixed: Dialer before CallScreening, empty only when fullyReady.
     */
    val missingRoles: List<PilotRole>
        get() = buildList {
            if (!inCallReady) add(PilotRole.Dialer)
            if (!screeningReady && screeningRoleAvailable) add(PilotRole.CallScreening)
        }
}
