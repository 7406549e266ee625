package nl.zenrolor.voicepilot.ui

/** Process-wide last directory load. */
internal object DirectoryCache {
    /**
     * Volatile makes a replaced load visible across threads; readers must copy it once because it
     * can change between reads.
     */
    @Volatile var last: DirectoryLoad? = null
}
