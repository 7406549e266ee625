/*
 * Names four ways a sheet closes, carrying no extra data.
 */
package nl.zenrolor.voicepilot.ui

enum class SheetCloseReason { Drag, Cancel, Back, Created }
