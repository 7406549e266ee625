package nl.zenrolor.voicepilot.h7dbg

import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.Recomposer
import nl.zenrolor.voicepilot.ComposeTesting
import nl.zenrolor.voicepilot.StubServer
import nl.zenrolor.voicepilot.net.VoiceContactDto
import nl.zenrolor.voicepilot.stubs.server.addAccessRoute
import nl.zenrolor.voicepilot.stubs.server.addContact
import nl.zenrolor.voicepilot.ui.NativeShellActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class H7DebugTest {
    @get:Rule val stub = StubServer()

    private fun cache(): Any? {
        val c = Class.forName("nl.zenrolor.voicepilot.ui.DirectoryCache")
        val inst = c.getField("INSTANCE").get(null)
        return c.getMethod("getLast").invoke(inst)
    }

    @Test fun probe() {
        stub.pair()
        val relId = stub.server.addContact(VoiceContactDto(displayName = "Anna de Vries", isZenrolor = true, callable = true))
        stub.server.addAccessRoute(relId, "+31612345678", label = "Mobiel")
        println("H7 cache before: ${cache()}")
        val a = Robolectric.buildActivity(NativeShellActivity::class.java).setup().get()
        for (i in 0 until 40) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
            if (i % 5 == 0) {
                val lp = shadowOf(Looper.getMainLooper())
                println("H7 i=$i up=${SystemClock.uptimeMillis()} next=${lp.nextScheduledTaskTime} idle=${lp.isIdle} rec=${Recomposer.runningRecomposers.value.size} cache=${cache()?.toString()?.take(120)}")
                println("H7   texts=${ComposeTesting.texts(a)}")
            }
        }
    }
}
