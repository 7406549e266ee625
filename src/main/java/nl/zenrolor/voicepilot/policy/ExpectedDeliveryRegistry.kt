package nl.zenrolor.voicepilot.policy

/** Pending CFB return legs (in memory); each one can be claimed once. */
class ExpectedDeliveryRegistry {
    private val pending = mutableListOf<ExpectedDelivery>()

    fun expect(delivery: ExpectedDelivery) = synchronized(pending) { pending += delivery }

    /**
     * Claims the delivery for a ring on [lineKey] from [callerKey]. When either caller key is
     * missing the claim still succeeds, marked [DeliveryClaimResult.unverifiedCaller].
     */
    fun claim(nowMillis: Long, lineKey: String?, callerKey: String?): DeliveryClaimResult = synchronized(pending) {
        if (pending.isEmpty()) return DeliveryClaimResult(DeliveryClaim.NONE)
        val expired = pending.filter { it.expiresAtMillis <= nowMillis }
        pending -= expired.toSet()
        if (pending.isEmpty()) return DeliveryClaimResult(DeliveryClaim.EXPIRED, expired.lastOrNull())
        val onLine = pending.filter { it.lineKey == lineKey }
        if (onLine.isEmpty()) return DeliveryClaimResult(DeliveryClaim.LINE_MISMATCH)
        val match = onLine.firstOrNull { it.callerKey == null || callerKey == null || it.callerKey == callerKey }
            ?: return DeliveryClaimResult(DeliveryClaim.CALLER_MISMATCH)
        pending -= match
        DeliveryClaimResult(DeliveryClaim.CLAIMED, match, unverifiedCaller = match.callerKey == null || callerKey == null)
    }
}
