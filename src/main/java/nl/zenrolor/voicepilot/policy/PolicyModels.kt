package nl.zenrolor.voicepilot.policy

/** Vertaal een wire-string naar [VoiceDecision]; onbekend/ontbrekend ⇒ [VoiceDecision.FALLBACK]. */
fun decisionOf(raw: String?): VoiceDecision = when (raw) {
    "ROUTE_TO_ZENROLOR" -> VoiceDecision.ROUTE_TO_ZENROLOR
    "ALLOW" -> VoiceDecision.ALLOW
    "BLOCK" -> VoiceDecision.BLOCK
    else -> VoiceDecision.FALLBACK
}
