package nl.zenrolor.voicepilot.policy

enum class VoiceDecision {
    ALLOW,
    ROUTE_TO_ZENROLOR,
    BLOCK,
    FALLBACK,
    ;

    /**
     * Only BLOCK counts here; FALLBACK and ROUTE_TO_ZENROLOR both report false.
     */
    val isBlock: Boolean
        get() = this == BLOCK
}
