package nl.zenrolor.voicepilot.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Eigen iconen van de app, als vector opgebouwd.
 */
object ZenrolorIcons {

    /**
     * Kiesblok: 3x3 ronde stippen, met de tiende stip (0) onderaan in de middelste kolom.
     * Wordt één keer lui opgebouwd.
     */
    @Suppress("MagicNumber", "PrivatePropertyName")
    val Dialpad: ImageVector by
        lazy {
            // Ten dots on a 24x24 viewport, each a filled circle of radius 2 drawn in black; the
            // fill colour is usually replaced by the tint where the icon is shown.
            ImageVector
                .Builder(
                    name = "Dialpad",
                    defaultWidth = 24.dp,
                    defaultHeight = 24.dp,
                    viewportWidth = 24f,
                    viewportHeight = 24f,
                ).apply {
                    for (i in 0..9) {
                        // Dots 0..8 fill a 3x3 grid. Dot 9 goes to row 3 in the middle column, so
                        // it sits under the 8.
                        val col = if (i == 9) 1 else i % 3
                        val row = i / 3
                        // Columns are 6.4 apart, so the centres are at x 5.6, 12.0 and 18.4. Rows
                        // are 5 apart, so y runs 4.5, 9.5, 14.5 and 19.5. The last dot's centre is
                        // (12.0, 19.5).
                        val cx = col * 6.4f + 5.6f
                        val cy = row * 5f + 4.5f
                        // Start at the left edge of the circle, then draw two half-circle arcs of
                        // radius 2 to go right and come back.
                        addPath(
                            pathData = addPathNodes("M${cx - 2} ${cy}a2 2 0 1 0 4 0a2 2 0 1 0 -4 0z"),
                            fill = SolidColor(Color.Black),
                        )
                    }
                }.build()
        }
}
