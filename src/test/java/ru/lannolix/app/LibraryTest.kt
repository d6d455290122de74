package ru.lannolix.app

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryTest : AppTest() {
    /** The notice shows as a snackbar and is consumed once its time has passed. */
    private fun notice(text: String) {
        waitText(text)
        waitFor("$text to be consumed") {
            rule.mainClock.advanceTimeBy(1_000)
            (vm.message == null && !host.shows(text)).takeIf { it }
        }
    }

    @Test
    fun todayShowsTheDueCountRefreshesAndStartsStudy() {
        signIn()
        waitText("Пока всё повторено")
        host.node("Пока всё повторено").assertIsNotEnabled()
        val deck = material(title = "География")
        host.node("5").assertExists()
        host.node("Начать тренировку").assertIsEnabled()
        runBlocking { vm.api.rename(deck.id, "Физика") }
        host.tap("Обновить")
        waitText("Физика")
        host.tap("Показать всю библиотеку")
        assertEquals(1, vm.tab)
        host.tap("Сегодня")
        host.tap("Повторить →")
        waitFor("a card of the deck") { vm.card }
        host.tap("Закрыть")
        host.tap("Начать тренировку")
        waitFor("a card") { vm.card }
        assertTrue(vm.studyOpen)
    }

    @Test
    fun libraryListsEveryDeckAndOpensOrStudiesEach() {
        signIn()
        host.tap("Библиотека")
        waitText("Здесь пока пусто")
        host.tap("Добавить пример")
        notice("Пример добавлен в библиотеку.")
        runBlocking { vm.api.sendText("География", TEXT, "2030-05-01") }
        val demo = waitFor("two decks") { runBlocking { vm.api.dashboard() }.decks.takeIf { it.size == 2 } }[0]
        runBlocking { while (true) vm.api.grade(vm.api.next(demo.id) ?: break, "good") }
        rule.runOnUiThread { vm.refresh() }
        host.settle()
        listOf(
            "Пример: природа и наука", "10 карточек · 0 к повторению · 10 выучено", "Готово ✓",
            "География", "5 карточек · 5 к повторению · 0 выучено", "Срок: 2030-05-01",
        ).forEach { host.node(it).assertExists() }
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(1f, 0f..1f)), true).assertExists()
        host.tap("География")
        assertEquals("География", vm.selectedDeck?.title)
        host.tap("Закрыть")
        host.tap("Готово ✓")
        notice("Карточек к повторению пока нет.")
        host.tap("Повторить →")
        assertEquals("Столица Франции ____ Парижем.", waitFor("a card") { vm.card }.question)
    }

    @Test
    fun deckDetailShowsCardsStudiesRenamesAndDeletes() {
        signIn()
        val deck = material(title = "География")
        runBlocking { repeat(2) { vm.api.grade(vm.api.next(deck.id)!!, "again") } }
        host.tap("География")
        listOf("10", "2", "2.4", "КАРТОЧКА 1", "Столица Франции ____ Парижем.").forEach { host.node(it).assertExists() }
        host.tap("Показать ответ")
        waitText("Столица Франции называется Парижем.")
        host.node("называется").assertExists()
        host.tap("Скрыть ответ")
        waitFor("the answer to hide") { (!host.shows("Столица Франции называется Парижем.")).takeIf { it } }
        host.tap("Повторить")
        waitFor("a card to recall") { vm.card }
        assertTrue(vm.recallMode)
        host.tap("Закрыть")
        host.tap("Тест")
        waitFor("a quiz") { vm.quiz }
        assertFalse(vm.recallMode)
        host.tap("Закрыть")
        host.tap("Переименовать")
        host.type("Название", " ")
        host.node("Сохранить").assertIsNotEnabled()
        host.type("Название", "Физика")
        host.tap("Сохранить")
        notice("Название обновлено.")
        assertEquals("Физика", vm.selectedDeck?.title)
        host.node("Физика").assertExists()
        host.tap("Закрыть")
        host.tap("Библиотека")
        host.tap("Физика")
        host.tap("Удалить")
        rule.onNode(hasText("Удалить")).performClick()
        notice("Материал удалён.")
        assertNull(vm.selectedDeck)
        waitText("Здесь пока пусто")
    }

    @Test
    fun noticeShowsAndIsConsumedEachTime() {
        repeat(2) {
            host.tap("Войти")
            notice("Введите логин и пароль.")
        }
    }

    @Test
    fun readingSkipsBadEntriesClampsProgressAndDropsBlankDeadline() {
        val bare = Dashboard.read(JSONObject("""{"decks": "none", "due": 3}"""))
        assertEquals(listOf<Deck>(), bare.decks)
        assertEquals(3, bare.due)
        val decks = Dashboard.read(
            JSONObject("""{"decks": [1, null, {"id": "a", "total": 10, "learned": 12, "deadline_date": " "}, {"deadline_date": null}]}"""),
        ).decks
        assertEquals(2, decks.size)
        val (over, untitled) = decks
        assertEquals(1f, over.progress)
        assertNull(over.deadline)
        assertEquals("Материал", untitled.title)
        assertEquals(0f, untitled.progress)
        assertNull(untitled.deadline)
        val detail = DeckDetail.read(JSONObject("""{"cards": ["x", {"question": "q", "answer": null}], "batch_size": 10}"""))
        assertEquals(listOf(CardPreview("q", "", "")), detail.cards)
        assertEquals(10, detail.batchSize)
        assertEquals(0.0, detail.averageEase, 0.0)
        assertEquals(listOf<CardPreview>(), DeckDetail.read(JSONObject("{}")).cards)
    }

    @Test
    fun tabsStayInRangeAndRenameRefusesBlankOrLetsAGoneDeckGo() {
        signIn()
        val deck = material()
        rule.runOnUiThread { vm.openDeck(deck) }
        host.settle()
        rule.runOnUiThread { vm.selectTab(7) }
        assertEquals(3, vm.tab)
        assertNull(vm.selectedDeck)
        rule.runOnUiThread { vm.selectTab(-1); vm.renameDeck(deck, " ") }
        assertEquals(0, vm.tab)
        assertEquals("Введите название материала.", vm.message)
        rule.runOnUiThread { vm.openDeck(deck) }
        host.settle()
        // The test thread runs the main looper and vm's getter idles it, so with one model held the
        // rename's reply waits on the looper until the deck is deleted on the server.
        val model = vm
        model.renameDeck(deck, "Физика")
        val end = System.currentTimeMillis() + 20_000
        while (runBlocking { model.api.dashboard() }.decks.none { it.title == "Физика" }) check(System.currentTimeMillis() < end)
        runBlocking { model.api.delete(deck.id) }
        notice("Название обновлено.")
        assertNull(vm.selectedDeck)
    }
}
