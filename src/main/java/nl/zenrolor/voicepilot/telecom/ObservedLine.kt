package nl.zenrolor.voicepilot.telecom

/**
 * Best-known identity of the line a ringing call is for.
 *
 * [subscriptionId] is Android's `SubscriptionManager` id. [embedded] is null
 * when it is not known. [known] is false when the line could not be resolved
 * at all.
 */
data class ObservedLine(
    val subscriptionId: Int?,
    val slotIndex: Int?,
    val carrierName: String?,
    val known: Boolean,
    val embedded: Boolean? = null,
) {
    /** Canonical key for this line, or null when unresolved. */
    val lineKey: String?
        get() = subscriptionId?.let(::lineKeyForSubscription)

    companion object {
        // Its subscriptionId is null, so lineKey is null and embedded stays unknown.
        val UNKNOWN = ObservedLine(
            subscriptionId = null,
            slotIndex = null,
            carrierName = null,
            known = false,
        )
    }
}
