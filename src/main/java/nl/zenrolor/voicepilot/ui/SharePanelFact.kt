/*
 * Holds one labelled value for the share panel, with a masking flag.
 */
package nl.zenrolor.voicepilot.ui

data class SharePanelFact(val label: String, val value: String, val masked: Boolean)
