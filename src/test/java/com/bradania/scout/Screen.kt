package com.bradania.scout

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.bradania.scout.android.MainActivity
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
        /** Forgets the process-wide model, as a new process would. */
        fun newProcess() {
            val models = Class.forName("com.bradania.scout.android.Models")
            models.getDeclaredField("model").apply { isAccessible = true }.set(null, null)
        }

        /** Launches MainActivity in a new process; [extras] are honoured as debug switches. */
        fun launch(extras: Map<String, Any> = emptyMap()): Screen {
            newProcess()
            if (extras.isNotEmpty()) {
                RuntimeEnvironment.getApplication().applicationInfo.flags = ApplicationInfo.FLAG_DEBUGGABLE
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
