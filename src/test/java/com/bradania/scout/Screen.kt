package com.bradania.scout

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.bradania.scout.android.MainActivity
import com.bradania.scout.ui.ScoutModel
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Test support: launches the real [MainActivity] under Robolectric and reads and clicks its
 * composition through the semantics tree.
 */
class Screen(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    /** The semantics roots: the activity's window, then an open dialog's. */
    private fun roots(): List<SemanticsNode> = listOfNotNull(
        findRoot(activity.window.decorView),
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::findRoot),
    ).map { it.semanticsOwner.unmergedRootSemanticsNode }

    private fun nodes(): List<SemanticsNode> = roots().flatMap { all(it) }

    /** Every text on the screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()
    }

    fun shows(text: String): Boolean = texts().any { text in it }

    /** Clicks the clickable node holding [text] (its own or a child's). */
    fun click(text: String) {
        val node = nodes().firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && all(n).any { c ->
                c.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
            }
        } ?: error("no button \"$text\" in ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Runs the main looper until [done] holds; the model works on background threads too. */
    fun waitFor(what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen: ${texts()}" }
            Thread.sleep(20)
        }
    }

    fun waitForText(text: String) = waitFor("\"$text\"") { shows(text) }

    companion object {
        private val processModel = Class.forName("com.bradania.scout.android.Models")
            .getDeclaredField("model").apply { isAccessible = true }

        /** Forgets the process-wide model, as a new process would. */
        fun newProcess() = processModel.set(null, null)

        /** The process-wide model the screen shows. */
        fun model(): ScoutModel = processModel.get(null) as ScoutModel

        /** Launches MainActivity over [model], started, as the process-wide model. */
        fun launch(model: ScoutModel): Screen {
            processModel.set(null, model.also { it.start() })
            unstickCompose()
            return Screen(Robolectric.buildActivity(MainActivity::class.java).setup()).also { idle() }
        }

        /**
         * Runs what Compose's main dispatcher still holds from an earlier test. Robolectric clears
         * the main looper between tests; a dispatch pending then is lost and leaves the dispatcher
         * (one per process) waiting for it, so no coroutine of a later screen would ever run.
         */
        private fun unstickCompose() {
            val main = AndroidUiDispatcher.Main[ContinuationInterceptor]
            val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback")
                .apply { isAccessible = true }.get(main) as Choreographer.FrameCallback
            runCatching { callback.doFrame(System.nanoTime()) }
            runCatching { (callback as Runnable).run() }
        }

        /** Launches MainActivity in a new process; [extras] are honoured as debug switches. */
        fun launch(extras: Map<String, Any> = emptyMap()): Screen {
            newProcess()
            unstickCompose()
            if (extras.isNotEmpty()) {
                with(RuntimeEnvironment.getApplication().applicationInfo) { flags = flags or ApplicationInfo.FLAG_DEBUGGABLE }
            }
            val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
            return Screen(Robolectric.buildActivity(MainActivity::class.java, intent).setup()).also { idle() }
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        private fun findRoot(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findRoot(g.getChildAt(it)) } }

        private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
    }
}
