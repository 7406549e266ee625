package nl.zenrolor.voicepilot.ui

/**
 * Status van de resolver-lookup. `KNOWN` = zenroLor kent deze URL;
 * `UNKNOWN` = nog niet bekend, alleen een kandidaat.
 */
enum class SharePanelStatus { KNOWN, UNKNOWN }
