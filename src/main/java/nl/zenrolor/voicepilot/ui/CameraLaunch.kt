/*
 * Wraps a camera-start lambda as a reusable no-argument callback object.
 */
package nl.zenrolor.voicepilot.ui

internal class CameraLaunch(
    private val camera: () -> Unit,
) : () -> Unit {
    override fun invoke() = camera()
}
