/*
 * Names the three dialer tabs: keypad, contacts and recents, in this order.
 */
package nl.zenrolor.voicepilot.ui

internal enum class DialerTab { Keypad, Contacts, Recents }
