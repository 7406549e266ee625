/*
 * Enumerates the five reasons a policy sync may be started.
 */
package nl.zenrolor.voicepilot.policy

enum class SyncTrigger {
    STARTUP,
    FOREGROUND,
    MANUAL,
    EXPIRED,
    PAIRING,
}
