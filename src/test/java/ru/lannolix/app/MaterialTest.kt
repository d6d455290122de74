/*
 * Drives the signed-in app through each way material can enter it: text or a picked PDF on the Add
 * tab, the library's demo, and direct vm.api calls. It then checks that a job appears and later
 * turns into a deck. Between upload and deck the tests let 8 seconds pass, so the app's periodic
 * job check can see work the server has finished. Other tests read Job straight from JSON, and
 * check the upload size limit, file-name cleaning and blank deadlines.
 */
package ru.lannolix.app

import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import ru.lannolix.stubs.PickedDocuments
import java.io.RandomAccessFile

class MaterialTest : AppTest() {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Each sentence is expected back as one card's quote, in this order, once a PDF made from them
     * is processed.
     */
    private val lines = listOf("Paris is the capital of France.", "The Nile flows through Egypt.", "Jupiter is a giant planet.")

    private fun pdf(name: String, text: List<String>) = pdf(folder.newFile(name), text)

    @Test
    fun textFromTheAddTabBecomesAJobOnTodayThenADeck() {
        signIn()
        host.tap("Добавить")
        // This is 35 characters with the padding but 29 once trimmed, one short of the
        // 30-character minimum, so the send is refused and no job reaches the server.
        host.type("Текст", "   " + "а".repeat(29) + "   ")
        host.tap("Отправить текст")
        waitText("Добавьте минимум 30 символов текста.")
        assertTrue(runBlocking { vm.api.jobs() }.isEmpty())
        rule.mainClock.advanceTimeBy(5_000) // the notice over the button times out
        host.type("Текст", TEXT)
        host.type("Срок (ГГГГ-ММ-ДД)", "2026-09-01")
        host.tap("Отправить текст")
        waitText("Материал принят! Подготовка карточек идёт в фоне.")
        assertEquals(0, vm.tab)
        val job = vm.jobs.single()
        // No title was typed, and the expected title is the first card's quote without its final
        // full stop.
        assertEquals("Столица Франции называется Парижем", job.title)
        listOf(job.title, job.status, "Осталось: ${job.remaining}").forEach { host.node(it).assertExists() }
        // The 8 s poll picks up the finished job.
        host.wait(8.0)
        val deck = waitFor("the deck") { vm.dashboard?.decks?.singleOrNull() }
        assertTrue(vm.jobs.isEmpty())
        assertEquals(listOf(job.title, "2026-09-01", 5), listOf(deck.title, deck.deadline, deck.total))
        assertEquals("Столица Франции называется Парижем.", runBlocking { vm.api.deck(deck.id) }.cards.first().quote)
    }

    @Test
    fun pickedPdfBecomesADeckWithItsPageImages() {
        val file = pdf("notes.pdf", lines)
        signIn()
        host.tap("Добавить")
        host.type("Название", "Physics notes")
        host.type("Срок (ГГГГ-ММ-ДД)", "2026-10-01")
        host.tap("Выбрать PDF")
        host.pick(file)
        host.tap("Загрузить PDF")
        waitText("PDF загружен. Карточки появятся по мере готовности.")
        assertEquals("Physics notes", vm.jobs.single().title)
        host.wait(8.0)
        val deck = waitFor("the deck") { vm.dashboard?.decks?.singleOrNull() }
        assertEquals("2026-10-01", deck.deadline)
        assertEquals(lines, runBlocking { vm.api.deck(deck.id) }.cards.map { it.quote })
        // The first due card of a PDF picked through the UI reveals a page image.
        assertNotNull(runBlocking { vm.api.reveal(vm.api.next(deck.id)!!) }.imageUrl)
    }

    @Test
    fun demoFromTheEmptyLibraryBecomesADeck() {
        signIn()
        host.tap("Библиотека")
        host.tap("Добавить пример")
        waitText("Пример добавлен в библиотеку.")
        host.wait(8.0)
        waitText("Пример: природа и наука")
        assertEquals(10, vm.dashboard!!.decks.single().total)
    }

    @Test
    fun failedJobIsRetriedFromTodayAndPollingStopsWithoutActiveJobs() {
        signIn()
        // A PDF with no text, sent straight through the API, is expected to fail.
        runBlocking { vm.api.sendPdf(PickedDocuments.uri(pdf("blank.pdf", emptyList())), "", null, false, false) }
        waitFor("the job to fail") { runBlocking { vm.api.jobs() }.singleOrNull()?.takeIf { it.failed } }
        // Refreshing on the UI thread loads the failed job, whose status reads as paused, as in
        // the Job.status mapping below.
        rule.runOnUiThread { vm.refresh() }
        waitText("Обработка приостановлена")
        // No active job, so no poll: a deck made meanwhile stays unseen.
        runBlocking { vm.api.sendText("", TEXT, null) }
        waitFor("the deck") { runBlocking { vm.api.dashboard() }.decks.singleOrNull() }
        host.wait(8.0)
        assertTrue(vm.dashboard!!.decks.isEmpty())
        host.tap("Повторить обработку")
        waitText("Обработка продолжена.")
        assertTrue(vm.jobs.single().active)
    }

    @Test
    fun jobReadsPhasesTotalsAndShowsItsStatus() {
        fun read(json: String) = Job.read(JSONObject(json))
        // job_id wins over id, and processing_phase wins over phase. parsed_pages 1 of total_pages
        // 4 wins over total 9. A missing title reads as Материал and a missing retryable flag as
        // false.
        assertEquals(
            Job("j1", "Материал", "running", "parsing", 1, 4, false),
            read("""{"job_id":"j1","id":"x","state":"running","processing_phase":"parsing","phase":"generation","total_pages":4,"parsed_pages":1,"total":9}"""),
        )
        assertEquals(Job("x", "T", "running", "recognizing", 2, 3, false), read("""{"id":"x","title":"T","state":"running","phase":"recognizing","total_pages":3,"recognition_completed":2}"""))
        // Without a phase, generation is assumed, and completed 12 of total 10 is capped at 10.
        assertEquals(Job("x", "Материал", "failed", "generation", 10, 10, true), read("""{"id":"x","state":"failed","total":10,"completed":12,"retryable":true}"""))
        assertEquals(0 to 0, read("""{"total":-3,"succeeded_parts":2}""").let { it.completed to it.total })
        fun job(state: String, phase: String, completed: Int = 0, total: Int = 0) = Job("", "", state, phase, completed, total, true)
        // failed and cancelled both read as paused, and queued and pending as waiting. A running
        // job reads by its phase: parsing or recognition as reading, generation as making cards.
        assertEquals(
            listOf("Обработка приостановлена", "Обработка приостановлена", "В очереди", "В очереди", "Читаем учебник", "Читаем учебник", "Готовим карточки"),
            listOf(job("failed", "parsing"), job("cancelled", "generation"), job("queued", "parsing"), job("pending", "generation"),
                job("running", "parsing"), job("running", "recognition"), job("running", "generation")).map { it.status },
        )
        // 0 of 0 gives fraction 0, and 3 of 4 gives 0.75 with 1 left. 5 of 3, built directly and
        // so not capped, gives fraction 1 and 0 left rather than -2.
        assertEquals(listOf(0f to 0, 0.75f to 1, 1f to 0), listOf(job("running", "generation"), job("running", "generation", 3, 4), job("running", "generation", 5, 3)).map { it.fraction to it.remaining })
    }

    @Test
    fun uploadsCheckSizeCleanTheFileNameAndCarryTitleAndDeadline() {
        // setLength makes a 100,000,001-byte file, one byte over 100,000,000, which is enough to
        // get the 100 MB refusal.
        val big = folder.newFile("big.pdf").also { RandomAccessFile(it, "rw").use { file -> file.setLength(100_000_001) } }
        signIn()
        host.tap("Добавить")
        host.tap("Выбрать PDF")
        host.pick(big)
        host.tap("Загрузить PDF")
        waitText("PDF должен быть не больше 100 МБ.")
        // A provider naming the file with CR, LF, quote and slash, and giving no size.
        val file = pdf("odd.pdf", lines)
        val uri = Uri.parse("content://elsewhere/odd")
        val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
        resolver.setCursor(uri, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun isNull(column: Int) = true
            override fun getString(column: Int) = "a/b\"c\rd\ne.pdf"
            override fun close() {}
        })
        resolver.registerInputStreamSupplier(uri) { file.inputStream() }
        // Both sends give a blank deadline, and the PDF also gets an empty title, so its deck
        // title must come from the file name.
        runBlocking { vm.api.sendPdf(uri, "", " ", false, false); vm.api.sendText("Мой конспект", TEXT, " ") }
        waitFor("jobs to end") { runBlocking { vm.api.jobs() }.isEmpty().takeIf { it } }
        val decks = runBlocking { vm.api.dashboard() }.decks
        // Slash, quote, CR and LF each become an underscore and .pdf is dropped, so the provider's
        // name gives a_b_c_d_e. Both blank deadlines become null.
        assertEquals(listOf("a_b_c_d_e" to null, "Мой конспект" to null), decks.map { it.title to it.deadline })
        // This PDF, sent with both trailing flags false, reveals no image for its first due card.
        assertNull(runBlocking { vm.api.reveal(vm.api.next(decks[0].id)!!) }.imageUrl)
    }
}
