/*
 * Turns a per-item content-type lambda into a lookup by list index.
 */
package nl.zenrolor.voicepilot.ui

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
