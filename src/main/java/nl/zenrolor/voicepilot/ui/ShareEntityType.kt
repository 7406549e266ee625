package nl.zenrolor.voicepilot.ui

/** Kandidaat-entiteit voor een gedeelde URL. */
enum class ShareEntityType { ORGANISATION, UNKNOWN }
