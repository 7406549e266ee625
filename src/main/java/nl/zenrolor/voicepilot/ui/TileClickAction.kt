/*
 * Binds a fixed key to onTile, so a click needs no argument.
 */
package nl.zenrolor.voicepilot.ui

internal class TileClickAction(
    private val onTile: (String) -> Unit,
    private val key: String
) : () -> Unit {
    override fun invoke() {
        onTile(key)
    }
}
