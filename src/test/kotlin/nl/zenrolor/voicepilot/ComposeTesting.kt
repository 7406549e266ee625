package nl.zenrolor.voicepilot

import android.app.Activity
import android.content.ContextWrapper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/** Compose under Robolectric without ui-test-junit4: reads and drives the unmerged semantics trees. */
object ComposeTesting {
    /**
     * The application the flags were last cleared for; a different instance means a new test.
     */
    private var app: Any? = null

    /**
     * The main looper, its choreographer and Compose's main dispatcher outlive a test, but the looper's
     * messages do not: a frame or dispatch the last test left scheduled is never delivered, and its
     * "scheduled" flag would stop every later frame and main-thread coroutine. Clears those flags once per test.
     */
    private fun unstick() {
        app = RuntimeEnvironment.getApplication()
        // Sets a private boolean by reflection; a renamed field fails here with
        // NoSuchFieldException.
        fun flag(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.setBoolean(owner, false)
        flag(Choreographer.getInstance(), "mFrameScheduled")
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        flag(main, "scheduledTrampolineDispatch")
        flag(main, "scheduledFrameDispatch")
        // With the flags cleared, one empty dispatch and one empty frame callback go through the
        // cleared paths and schedule again on this test's looper.
        main.dispatch(EmptyCoroutineContext, Runnable {})
        // The method is internal to Compose UI, so it is reached by its JVM name with the module
        // suffix.
        main.javaClass.getMethod("postFrameCallback\$ui_release", Choreographer.FrameCallback::class.java)
            .invoke(main, Choreographer.FrameCallback {})
    }

    /**
     * Runs the main looper some frames on, so recomposition and effects happen. The choreographer is
     * paused so frames come at vsync times of the looper's clock: unpaused, each frame request runs at
     * once and an endless animation (a sheet's, a spinner's) never lets the looper go idle.
     */
    fun idle() {
        // Runs [unstick] once per application instance, that is once per test.
        if (app !== RuntimeEnvironment.getApplication()) unstick()
        ShadowChoreographer.setPaused(true)
        // 100 ms of looper time is about six frames at 60 Hz.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }

    /** The compose roots of [activity]'s window, then of any other window (dialogs, bottom sheets). */
    fun roots(activity: Activity): List<SemanticsNode> {
        idle()
        val wm = WindowManagerGlobal.getInstance()
        // The decor view can also be among the registered roots; distinct below drops the
        // duplicate.
        val views = listOf(activity.window.decorView) + wm.viewRootNames.mapNotNull { wm.getRootView(it) }
        // Other windows count only when their compose content belongs to this activity (its dialogs and sheets).
        return views.distinct().flatMap { findRoots(it) }.distinct()
            .filter { root -> generateSequence((root as View).context) { (it as? ContextWrapper)?.baseContext }.any { it === activity } }
            // Robolectric never draws, and Compose measures and lays out (lazy lists compose their rows) in draw.
            .onEach { it.measureAndLayoutForTest() }.map { it.semanticsOwner.unmergedRootSemanticsNode }
            .ifEmpty { error("no compose root in view tree") }
    }

    /**
     * Depth-first; the search stops at the first RootForTest on each branch.
     */
    private fun findRoots(v: View): List<RootForTest> = if (v is RootForTest) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { findRoots(v.getChildAt(it)) } else emptyList()

    /**
     * Pre-order, so a parent always comes before its children.
     */
    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
    private fun nodes(activity: Activity) = roots(activity).flatMap { all(it) }
    /**
     * A node can give several strings; a node matches when any one equals the text exactly.
     */
    private fun textsOf(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text (Text, content description and EditableText) on screen. */
    fun texts(activity: Activity): List<String> = nodes(activity).flatMap { textsOf(it) }

    private fun SemanticsNode.clickable() = config.getOrNull(SemanticsActions.OnClick) != null

    /** Clicks the nearest clickable ancestor of the node showing [text], else the clickable closest to it on screen. */
    fun click(activity: Activity, text: String) {
        val trees = roots(activity).map { all(it) }
        val hits = trees.flatten().filter { text in textsOf(it) }
        val hit = hits.firstOrNull() ?: error("no node with text '$text' in ${texts(activity)}")
        // Clickable ancestors are tried for every hit in turn; the distance fallback uses only the
        // first hit and its own tree, because bounds are per root.
        val target = hits.firstNotNullOfOrNull { h -> generateSequence(h) { it.parent }.firstOrNull { it.clickable() } }
            ?: trees.first { hit in it }.filter { it.clickable() }
                .minByOrNull { (it.boundsInRoot.center - hit.boundsInRoot.center).getDistance() }
            ?: error("'$text' is not clickable")
        // A null action does nothing; [idle] then lets the click's effects run.
        target.config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    /** Types [value] into the [index]th editable field on screen. */
    fun setText(activity: Activity, value: String, index: Int = 0) {
        // The index counts editable fields across all roots, in tree order.
        val n = nodes(activity).filter { it.config.getOrNull(SemanticsActions.SetText) != null }.getOrNull(index)
            ?: error("no editable field #$index")
        n.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        idle()
    }
}
