package nl.zenrolor.voicepilot.net

/**
 * De verbindingsstatus met de pilot.
 */
enum class PilotConnectionState {
    /** Nog niet gepaird. */
    NOT_PAIRED,

    /** Gepaird, maar nog geen geslaagde sync. */
    NEVER_SYNCED,

    /** De laatste sync-poging is mislukt (niet meer actueel na een succes). */
    SYNC_FAILED,

    /** Een recente sync is gelukt. */
    CONNECTED,
}
