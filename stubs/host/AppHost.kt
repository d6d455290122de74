// Stand-in for the phone that hosts the app: drives MainActivity under Robolectric (taps, typing,
// the system PDF picker, back, waiting) and reads the texts on screen. Used by the start command
// (StartApp) and the tests. StandIns starts the server stand-in and the device key store first.
package ru.lannolix.stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.lannolix.app.LannolixViewModel
import ru.lannolix.app.MainActivity
import java.io.File
import java.time.Duration

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Rule that readies the stand-ins before the activity starts: the server online (reset) or offline. */
class StandIns(private val online: Boolean = true) : ExternalResource() {
    override fun before() {
        DeviceKeyStore.install()
        if (online) server().reset() else stopServer()
    }

    companion object {
        private var running: FlashcardsServer? = null

        fun server(): FlashcardsServer =
            running ?: FlashcardsServer(File("target/stand-in/server.p12"), "stand-in").start().also { running = it }

        fun stopServer() {
            running?.stop()
            running = null
        }
    }
}

class AppHost(val rule: AppRule) {
    init {
        Robolectric.setupContentProvider(PickedDocuments::class.java, PickedDocuments.AUTHORITY)
    }

    val vm: LannolixViewModel get() = ViewModelProvider(rule.activity)[LannolixViewModel::class.java]

    /** Waits until the app has no request in flight and nothing changed for a moment. */
    fun settle(timeoutMillis: Long = 20_000) {
        val end = System.currentTimeMillis() + timeoutMillis
        var quiet = 0
        while (quiet < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(60)
            rule.waitForIdle()
            val model = vm
            val working = model.authenticated == null || model.busy || model.loading || model.studyBusy || model.detailLoading
            quiet = if (working) 0 else quiet + 1
        }
    }

    /** Lets [seconds] pass, for the server's work and the app's timers, Compose's (a notice's timeout) too. */
    fun wait(seconds: Double) {
        val millis = (seconds * 1000).toLong()
        Thread.sleep(millis)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        rule.mainClock.advanceTimeBy(millis)
        settle()
    }

    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "($it)" }
            node.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach(::walk)
        return out.filter { it.isNotBlank() && it != "[]" }
    }

    fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** The node showing [text] (or described so), scrolled into view; in an open dialog first, as a user can only touch that. */
    fun node(text: String, anywhere: SemanticsMatcher = hasText(text) or hasContentDescription(text)): SemanticsNodeInteraction {
        val inDialog = anywhere and hasAnyAncestor(isDialog())
        val matcher = if (rule.onAllNodes(inDialog).fetchSemanticsNodes().isNotEmpty()) inDialog else anywhere
        return rule.onAllNodes(matcher).run {
            if (fetchSemanticsNodes().isEmpty()) {
                val lists = rule.onAllNodes(hasScrollToNodeAction())
                for (index in lists.fetchSemanticsNodes().indices) runCatching { lists[index].performScrollToNode(matcher) }
            }
            onFirst().also { runCatching { it.performScrollTo() } }
        }
    }

    fun tap(text: String) {
        node(text).performClick()
        settle()
    }

    fun type(label: String, text: String) {
        node(label, hasSetTextAction() and hasText(label)).performTextReplacement(text)
        rule.waitForIdle()
    }

    /** Answers the open system picker with [file], through the document provider stand-in. */
    fun pick(file: File) {
        val shadow = shadowOf(rule.activity)
        val started = checkNotNull(shadow.nextStartedActivityForResult) { "no picker is open" }
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(PickedDocuments.uri(file)))
        settle()
    }

    fun back() {
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        settle()
    }

    /** One step of the start command: tap, type, pick, back or wait. */
    fun step(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        val rest = words.drop(1).joinToString(" ")
        when (words[0]) {
            "tap" -> tap(rest)
            "type" -> {
                // The label is the longest run of leading words that names a field.
                val split = (words.size - 1 downTo 2).first { count ->
                    val label = words.subList(1, count).joinToString(" ")
                    rule.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty()
                }
                type(words.subList(1, split).joinToString(" "), words.drop(split).joinToString(" "))
            }
            "pick" -> pick(File(rest))
            "back" -> back()
            "wait" -> wait(rest.toDouble())
            else -> error("unknown step: $line")
        }
    }
}
