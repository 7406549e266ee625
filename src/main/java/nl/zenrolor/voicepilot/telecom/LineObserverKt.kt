package nl.zenrolor.voicepilot.telecom

/** Line key for a resolved subscription. */
fun lineKeyForSubscription(subscriptionId: Int): String = "sub:$subscriptionId"
