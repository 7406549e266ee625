package nl.zenrolor.voicepilot.ui

/** Welke rol de gebruiker activeert. */
enum class PilotRole { Dialer, CallScreening }
