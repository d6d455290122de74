/*
 * Tests studying a deck: a quiz that marks the right and wrong answers and skips cards without a
 * quiz, recall with answer, image and grades, mode switching, and refused input. Most steps tap
 * the screen, and some call vm's methods directly through ui. The last two tests read answer JSON
 * and filter image URLs without the UI.
 */
package ru.lannolix.app

import androidx.compose.ui.test.hasContentDescription
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.lannolix.stubs.PickedDocuments
import java.io.File

class StudyTest : AppTest() {
    /**
     * True when any node carries the description; answer marks and the card image are checked this
     * way.
     */
    private fun described(text: String) = rule.onAllNodes(hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Runs the calls on the UI thread, then waits until the app reports nothing in progress.
     */
    private fun ui(action: () -> Unit) {
        rule.runOnUiThread(action)
        host.settle()
    }

    @Test
    fun quizColoursTheAnswerCountsItAndSkipsACardWithoutQuiz() {
        signIn()
        material()
        // A two-sentence material titled Короткий, expected to be too short for a quiz.
        material("Москва является столицей России. Байкал считается глубочайшим озером.", "Короткий")
        host.tap("Начать тренировку")
        val quiz = waitFor("the quiz") { vm.quiz }
        val question = vm.card!!.question
        // Taps a wrong choice: one that, put into the blank ____, gives no sentence of TEXT.
        host.tap(quiz.choices.first { !TEXT.contains(question.replace("____", it)) })
        waitText("1 ответов")
        assertTrue(described("Верный ответ") && described("Ваш неверный ответ"))
        host.tap("Следующая карточка")
        waitFor("the next quiz") { vm.quiz?.takeIf { vm.card?.question != question } }
        host.tap("Закрыть")
        host.tap("Короткий")
        host.tap("Тест")
        waitText("Недостаточно материала для теста")
        host.tap("Пропустить вопрос")
        waitText("Показать ответ")
    }

    @Test
    fun recallShowsAnswerQuoteAndImageThenGradesEveryCard() {
        signIn()
        val file = pdf(File("target/atlas.pdf"), SENTENCES)
        runBlocking { vm.api.sendPdf(PickedDocuments.uri(file), "Атлас", null, true, false) }
        waitFor("the deck") { runBlocking { vm.api.jobs() }.isEmpty().takeIf { it } }
        ui { vm.refresh() }
        assertEquals(3, vm.dashboard!!.due)
        host.tap("Атлас")
        host.tap("Повторить")
        // Cards are expected in the PDF's sentence order, and each of the three grades is used
        // once.
        listOf("Помню", "С трудом", "Нужно повторить").zip(SENTENCES).forEach { (grade, sentence) ->
            host.tap("Показать ответ")
            waitText(sentence)
            waitFor("the image") { described("Иллюстрация из материала").takeIf { it } }
            host.tap(grade)
        }
        waitText("Отличная тренировка! Ответов: 3")
        assertEquals(0, vm.dashboard!!.due)
        host.tap("Повторить")
        waitText("Карточек к повторению пока нет.")
    }

    @Test
    fun modeSwitchesOnlyBeforeTheAnswerAndCloseRereadsTheDashboard() {
        signIn()
        material()
        host.tap("Начать тренировку")
        val quiz = waitFor("the quiz") { vm.quiz }
        host.tap("Вспомнить")
        waitText("Показать ответ")
        host.tap("Тест")
        host.tap(quiz.choices[0])
        waitFor("the result") { vm.quizAnswer }
        host.tap("Вспомнить")
        assertFalse(vm.recallMode)
        host.tap("Закрыть")
        // Closing re-reads the dashboard, and the test waits for its due count to read 4.
        waitFor("the dashboard re-read") { vm.dashboard?.due?.takeIf { it == 4 } }
    }

    @Test
    fun studyIgnoresRefusedAnswersAndGrades() {
        signIn()
        material()
        ui { vm.startStudy() }
        val quiz = waitFor("the quiz") { vm.quiz }
        // Index size, one past the last, and index -1 are both refused, leaving no answer and no
        // message.
        ui { vm.answerChoice(quiz.choices.size); vm.answerChoice(-1) }
        assertEquals(null to null, vm.quizAnswer to vm.message)
        // Only the first valid answer counts; later choices on the answered quiz change nothing.
        ui { vm.answerChoice(0); vm.answerChoice(1) }
        ui { vm.answerChoice(2) }
        assertEquals(listOf(0, 1, null), listOf(vm.quizAnswer?.selectedIndex, vm.studied, vm.message))
        ui { vm.nextAfterQuiz() }
        waitFor("the next quiz") { vm.quiz }
        ui { vm.selectRecallMode(true); vm.revealAnswer() }
        val card = vm.card
        // The grade is refused here: the card, the studied count and the message stay as they
        // were.
        ui { vm.grade("easy") }
        assertEquals(listOf(card, 1, null), listOf(vm.card, vm.studied, vm.message))
    }

    @Test
    fun answersReadWithDefaultsAndOnlyUsableImages() {
        assertEquals(Quiz("", listOf("1", "б")), Quiz.read(JSONObject("""{"options":[1,"б"]}""")))
        assertEquals(Quiz("", emptyList()), Quiz.read(JSONObject()))
        // A source_image given as a plain string is not used, so the image is null and all other
        // fields take their defaults.
        assertEquals(
            AnswerResult(false, 0, 0, "", "", "", null),
            AnswerResult.read(JSONObject("""{"source_image":"/api/images/i1.png"}""")),
        )
        assertEquals(RecallAnswer("Нил", "", null), RecallAnswer.read(JSONObject("""{"answer":"Нил","source_image":{"url":" "}}""")))
    }

    @Test
    fun imageUrlKeepsOnlyTheServersOwnHost() {
        val origin = "https://flashcards.example"
        // A relative path is joined to the origin, and an absolute URL on it is kept. //evil, a
        // host that merely starts with the origin, blank and null all give null.
        assertEquals(
            listOf("$origin/x", null, "$origin/x", null, null, null),
            listOf("/x", "//evil", "$origin/x", "$origin.evil/x", " ", null).map(vm.api::imageUrl),
        )
    }

    companion object {
        val SENTENCES = listOf("Paris is the capital of France.", "The Nile flows through Egypt.", "Penguins live in Antarctica.")
    }
}
