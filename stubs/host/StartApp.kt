// The start command's host (see README): starts the server stand-in and MainActivity under
// Robolectric, runs the steps of the file named by -Dsteps (one per line: tap <text>,
// type <field label> <text>, pick <pdf file>, back, wait <seconds>) and prints the texts on screen
// after each step. Not a test: surefire runs it only when asked with -Dtest=StartApp.
package ru.lannolix.stubs

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.lannolix.app.MainActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val host = AppHost(rule)
        host.settle()
        show("start", host)
        val steps = System.getProperty("steps")?.takeIf(String::isNotBlank)?.let { File(it).readLines() }.orEmpty()
        for (line in steps.filter { it.isNotBlank() && !it.startsWith("#") }) {
            host.step(line)
            show(line, host)
        }
    }

    private fun show(step: String, host: AppHost) {
        println("== $step")
        host.texts().forEach { println("   $it") }
    }
}
