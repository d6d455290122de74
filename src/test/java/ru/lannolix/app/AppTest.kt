package ru.lannolix.app

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.lannolix.stubs.AppHost
import ru.lannolix.stubs.FlashcardsServer
import ru.lannolix.stubs.StandIns
import java.io.File

/** MainActivity under Robolectric against a freshly reset server stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule(order = 0)
    val standIns = StandIns()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    val host by lazy { AppHost(rule).also { it.settle() } }
    val vm get() = host.vm
    val server get() = StandIns.server()

    fun signIn() {
        host.type("Логин", FlashcardsServer.USERNAME)
        host.type("Пароль", FlashcardsServer.PASSWORD)
        host.tap("Войти")
    }

    fun <T : Any> waitFor(what: String, timeoutMillis: Long = 20_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            value()?.let { return it }
            Thread.sleep(100)
            rule.waitForIdle()
        }
        throw AssertionError("timed out waiting for $what; on screen: ${host.texts()}")
    }

    fun waitText(text: String) = waitFor(text) { host.shows(text).takeIf { it } }

    /** Sends [text] through the app's ApiClient, waits for its job to end and reloads the app. */
    fun material(text: String = TEXT, title: String = ""): Deck {
        runBlocking { vm.api.sendText(title, text, null) }
        waitFor("jobs to end") { runBlocking { vm.api.jobs() }.isEmpty().takeIf { it } }
        rule.runOnUiThread { vm.refresh() }
        host.settle()
        return vm.dashboard!!.decks.last()
    }

    /** Writes a one-page PDF with [lines] of text into [file]. */
    fun pdf(file: File, lines: List<String>) = file.also {
        PDDocument().use { document ->
            val page = PDPage().also(document::addPage)
            PDPageContentStream(document, page).use { stream ->
                stream.beginText()
                stream.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
                stream.newLineAtOffset(50f, 700f)
                lines.forEach { line -> stream.showText(line); stream.newLineAtOffset(0f, -20f) }
                stream.endText()
            }
            document.save(file)
        }
    }

    companion object {
        const val TEXT = "Столица Франции называется Парижем. Самая длинная река Африки называется Нилом. " +
            "Химический символ золота записывается буквами Au. Планета Юпитер крупнее всех остальных. " +
            "Пингвины обитают преимущественно в Антарктиде."
    }
}
