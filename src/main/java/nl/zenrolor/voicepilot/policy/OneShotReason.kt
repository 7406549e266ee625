package nl.zenrolor.voicepilot.policy

/** Why a [OneShotVerdict] did or did not apply (diagnostics / tests). */
enum class OneShotReason {
    /** The override applied; [OneShotVerdict.applies] is true. */
    APPLIES,

    /** No bundle — one-shot never applies without a bundle. */
    NO_POLICY,

    /** The kill switch is on. */
    KILL_SWITCH,

    /** The bundle carries no one-shot override. */
    NO_OVERRIDE,

    /** The override's expiry has passed. */
    EXPIRED,

    /** The device line is not positively known (fail closed). */
    LINE_UNKNOWN,

    /** The observed line key does not match the override's lineKey. */
    LINE_MISMATCH,

    /** The observed provider does not match the override's provider label. */
    PROVIDER_MISMATCH,
    /**
     * The wire form is the lower-cased constant name, so renaming a constant changes the value
     * sent on the wire.
     */
    ;

    /** Lower-case name used on the wire. */
    val wire: String get() = name.lowercase()
}
