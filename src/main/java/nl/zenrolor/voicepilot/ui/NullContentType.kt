package nl.zenrolor.voicepilot.ui

/**
 * Content-type function that returns null for every item, whatever its value.
 */
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Every row gets the same type, so any row's composition can be reused for any other.
     */
    override fun invoke(item: Any?): Nothing? = null
}
