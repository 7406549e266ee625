package nl.zenrolor.voicepilot.voip

import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Timing trace of how an accepted invite is presented: armed before presentation, each
 * presentation step is marked with the time since arming, and the trace is logged and dropped
 * when the session ends. Sessions that were never armed are not traced.
 */
object PresentationTrace {
    private val traces = ConcurrentHashMap<String, Trace>()

    private class Trace(val armedAt: Long) {
        val marks = mutableListOf<String>()
    }

    fun arm(voiceSessionId: String) {
        traces[voiceSessionId] = Trace(SystemClock.elapsedRealtime())
    }

    fun mark(voiceSessionId: String, step: String) {
        val trace = traces[voiceSessionId] ?: return
        synchronized(trace) { trace.marks += "$step+${SystemClock.elapsedRealtime() - trace.armedAt}ms" }
    }

    fun finish(voiceSessionId: String) {
        val trace = traces.remove(voiceSessionId) ?: return
        Log.i("ZenrolorVoice", "presentation trace: ${synchronized(trace) { trace.marks.joinToString(" ") }}")
    }
}
