package nl.zenrolor.voicepilot.telecom

/**
 * A subscription as reported by the inventory. [toLine] converts it to the bound [ObservedLine].
 */
data class SubscriptionEvidence(
    val subscriptionId: Int,
    val slotIndex: Int?,
    val carrierName: String?,
    val iccId: String? = null,
    val number: String? = null,
    val embedded: Boolean? = null,
) {
    /** The subscription expressed as the inventory's observed-line evidence. */
    fun toLine(): ObservedLine = ObservedLine(
        subscriptionId = subscriptionId,
        slotIndex = slotIndex,
        carrierName = carrierName,
        known = true,
        embedded = embedded,
    )
}
