/*
 * Holds Compose-observable state for the session, library, background jobs, deck detail and study
 * screen, and changes it from coroutines in viewModelScope that call ApiClient. Most actions set a
 * busy flag, make one request, refresh the dashboard and jobs with a quiet reload, then post a
 * message. Errors go through fail, which wipes session state on a 401 while signed in. Study runs
 * as a loop: startStudy and loadNext fetch a card; quiz mode goes fetchQuiz then answerChoice;
 * recall mode goes revealAnswer then grade, which calls loadNext again until the server returns no
 * card.
 */
package ru.lannolix.app

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Single orchestration layer for authentication, cataloging, polling and study. */
class LannolixViewModel(application: Application) : AndroidViewModel(application) {
    val api = ApiClient(application)

    /**
     * Null until the startup session check finishes, then true or false.
     */
    var authenticated by mutableStateOf<Boolean?>(null)
        private set
    var identity by mutableStateOf<Identity?>(null)
        private set
    var dashboard by mutableStateOf<Dashboard?>(null)
        private set
    var jobs by mutableStateOf(listOf<Job>())
        private set
    /**
     * Kept within 0..3 by selectTab; login and successful uploads reset it to 0.
     */
    var tab by mutableIntStateOf(0)
        private set
    var loading by mutableStateOf(false)
        private set
    /**
     * Only register checks this flag before starting, so other actions can still overlap.
     */
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    var detail by mutableStateOf<DeckDetail?>(null)
        private set
    var detailLoading by mutableStateOf(false)
        private set
    var selectedDeck by mutableStateOf<Deck?>(null)
        private set

    var studyOpen by mutableStateOf(false)
        private set
    var card by mutableStateOf<StudyCard?>(null)
        private set
    var quiz by mutableStateOf<Quiz?>(null)
        private set
    var quizAnswer by mutableStateOf<AnswerResult?>(null)
        private set
    var recallAnswer by mutableStateOf<RecallAnswer?>(null)
        private set
    /**
     * Set while a study request is in flight; answerChoice, revealAnswer and grade refuse to start
     * while it is true.
     */
    var studyBusy by mutableStateOf(false)
        private set
    /**
     * Set when the quiz request fails with status 409; the card can then only be studied by
     * recall.
     */
    var quizUnavailable by mutableStateOf(false)
        private set
    var recallMode by mutableStateOf(false)
        private set
    /**
     * Counts successful quiz submissions and grades in the current session; startStudy resets it
     * and the end-of-session message reports it.
     */
    var studied by mutableIntStateOf(0)
        private set
    /**
     * Increments once per accepted text or PDF upload, never on failure.
     */
    var addSuccessCount by mutableIntStateOf(0)
        private set
    /** Phone returned by a successful registration request. */
    var pendingRegistrationPhone by mutableStateOf<String?>(null)
        private set
    /**
     * Passed to api.next as is; null when study was started without a deck.
     */
    private var currentStudyDeckId: String? = null
    /**
     * True once the current card has a quiz result or a revealed answer; loadNext clears both.
     */
    val studyAnswered get() = quizAnswer != null || recallAnswer != null
    /** A card is on screen to answer or grade. */
    val studyCanJudge get() = card != null

    init {
        // Checks the session, then polls every 8 seconds while any job is active.
        viewModelScope.launch {
            try {
                val current = api.me()
                authenticated = current.authenticated
                // Identity is kept only for an authenticated session.
                identity = if (current.authenticated) current else null
                if (current.authenticated) reload()
            } catch (_: Exception) {
                // Any failure here, including no network, is treated as signed out, with no
                // message.
                authenticated = false
            }
        }
        viewModelScope.launch {
            while (isActive) {
                // The delay comes first, so the first poll runs 8 seconds after creation.
                delay(8000)
                // Quiet reload: transient errors are swallowed, but a 401 still reaches fail and
                // signs the user out.
                if (authenticated == true && jobs.any { it.active }) {
                    try { reload(true) } catch (_: Exception) {}
                }
            }
        }
    }

    fun notify(text: String) { message = text }
    fun consumeMessage() { message = null }

    fun selectTab(value: Int) {
        // Out-of-range values are clamped, for example 5 becomes 3 and -1 becomes 0. Changing tab
        // also closes any open deck.
        tab = value.coerceIn(0, 3)
        selectedDeck = null
        detail = null
    }

    private fun fail(exception: Exception) {
        // A 401 while signed in drops all session state, whichever call produced it. Before sign-in
        // it is the server's refusal (a wrong password) and shows as such.
        if (exception is ApiFailure && exception.status == 401 && authenticated == true) {
            authenticated = false
            identity = null
            dashboard = null
            jobs = emptyList()
            studyOpen = false
            notify("Сеанс завершился. Войдите ещё раз.")
        } else {
            // Long server messages are cut to 240 characters; an exception without a message gets
            // the generic network text.
            notify(exception.message?.take(240) ?: "Не удалось выполнить запрос. Проверьте интернет.")
        }
    }

    suspend fun reload(quiet: Boolean = false) {
        if (!quiet) loading = true
        try {
            // Both requests must succeed before either field is assigned, so dashboard and jobs
            // never come from different refreshes.
            val loadedDashboard = api.dashboard()
            val loadedJobs = api.jobs()
            dashboard = loadedDashboard
            jobs = loadedJobs
        } catch (exception: Exception) {
            // Quiet reloads stay silent except for a 401, which must still end the session.
            if (!quiet || exception is ApiFailure && exception.status == 401) fail(exception)
        } finally {
            // Also runs for quiet reloads; there it only resets a flag that was already false.
            loading = false
        }
    }

    fun refresh() { viewModelScope.launch { reload() } }

    fun login(username: String, password: String) {
        // Returns the Unit from notify, so blank input sends no request.
        if (username.isBlank() || password.isBlank()) return notify("Введите логин и пароль.")
        viewModelScope.launch {
            busy = true
            try {
                // Only the username is trimmed; the password is sent exactly as typed.
                identity = api.login(username.trim(), password)
                authenticated = true
                tab = 0
                reload()
            } catch (exception: Exception) { fail(exception) } finally { busy = false }
        }
    }

    fun clearRegistrationRequest() { pendingRegistrationPhone = null }

    fun register(phone: String, password: String, confirmation: String) {
        if (busy) return
        // A non-null problem text is shown and no request is made.
        RegistrationRules.problem(phone, password, confirmation)?.let { problem ->
            notify(problem)
            return
        }
        viewModelScope.launch {
            busy = true
            try {
                // Stays set until clearRegistrationRequest is called.
                pendingRegistrationPhone = api.register(phone, password)
            } catch (exception: Exception) {
                fail(exception)
            } finally {
                busy = false
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            busy = true
            // A failed server logout is ignored; local state is cleared either way.
            try { api.logout() } catch (_: Exception) {}
            authenticated = false
            identity = null
            dashboard = null
            jobs = emptyList()
            tab = 0
            selectedDeck = null
            studyOpen = false
            busy = false
        }
    }

    fun addText(title: String, text: String, deadline: String?) {
        // Counted after trimming, so 29 visible characters with surrounding spaces are still
        // rejected.
        if (text.trim().length < 30) return notify("Добавьте минимум 30 символов текста.")
        viewModelScope.launch {
            busy = true
            try {
                api.sendText(title.trim(), text.trim(), deadline)
                addSuccessCount++
                tab = 0
                reload(true)
                notify("Материал принят! Подготовка карточек идёт в фоне.")
            } catch (exception: Exception) { fail(exception) } finally { busy = false }
        }
    }

    /**
     * Unlike addText there is no local check; the server decides whether the file is acceptable.
     */
    fun addPdf(uri: Uri, title: String, deadline: String?, includeImages: Boolean, ocr: Boolean) {
        viewModelScope.launch {
            busy = true
            try {
                api.sendPdf(uri, title.trim(), deadline, includeImages, ocr)
                addSuccessCount++
                tab = 0
                reload(true)
                notify("PDF загружен. Карточки появятся по мере готовности.")
            } catch (exception: Exception) { fail(exception) } finally { busy = false }
        }
    }

    fun openDeck(deck: Deck) {
        selectedDeck = deck
        // Cleared first so the previous deck's detail is not shown while the new one loads.
        detail = null
        detailLoading = true
        viewModelScope.launch {
            try { detail = api.deck(deck.id) }
            catch (exception: Exception) { fail(exception) }
            finally { detailLoading = false }
        }
    }

    fun closeDeck() { selectedDeck = null; detail = null }

    fun renameDeck(deck: Deck, title: String) {
        if (title.isBlank()) return notify("Введите название материала.")
        viewModelScope.launch {
            busy = true
            try {
                api.rename(deck.id, title.trim())
                reload(true)
                // Looks the deck up again in the refreshed dashboard so the new title is shown; if
                // it is gone, selectedDeck becomes null and nothing reopens.
                selectedDeck = dashboard?.decks?.firstOrNull { it.id == deck.id }
                selectedDeck?.let { openDeck(it) }
                notify("Название обновлено.")
            } catch (exception: Exception) { fail(exception) } finally { busy = false }
        }
    }

    fun deleteDeck(deck: Deck) {
        viewModelScope.launch {
            busy = true
            try {
                api.delete(deck.id)
                // Closed before the reload so the detail view never shows the deleted deck.
                closeDeck()
                reload(true)
                notify("Материал удалён.")
            } catch (exception: Exception) { fail(exception) } finally { busy = false }
        }
    }

    fun retry(job: Job) {
        viewModelScope.launch {
            // Does not set busy, so it can run alongside other actions.
            try { api.retry(job); reload(true); notify("Обработка продолжена.") }
            catch (exception: Exception) { fail(exception) }
        }
    }

    fun addDemo() {
        viewModelScope.launch {
            busy = true
            try { api.demo(); reload(true); notify("Пример добавлен в библиотеку.") }
            catch (exception: Exception) { fail(exception) } finally { busy = false }
        }
    }

    fun startStudy(deck: Deck? = null) {
        // Must be set before loadNext, which reads it when requesting the card.
        currentStudyDeckId = deck?.id
        studied = 0
        studyOpen = true
        card = null
        loadNext()
    }

    private fun loadNext() {
        studyBusy = true
        // Clears the previous card's quiz and answers; the card itself stays until the response
        // replaces it.
        quiz = null
        quizAnswer = null
        recallAnswer = null
        quizUnavailable = false
        viewModelScope.launch {
            try {
                card = api.next(currentStudyDeckId)
                if (card != null) {
                    // Quiz mode fetches the quiz at once; recall mode waits for revealAnswer.
                    if (!recallMode) fetchQuiz()
                } else {
                    // No card means nothing is due: the study screen closes, counts refresh, and
                    // the message depends on whether anything was answered.
                    studyOpen = false
                    reload(true)
                    notify(
                        if (studied > 0) "Отличная тренировка! Ответов: $studied"
                        else "Карточек к повторению пока нет."
                    )
                }
            } catch (exception: Exception) {
                fail(exception)
            } finally {
                studyBusy = false
            }
        }
    }

    fun selectRecallMode(value: Boolean) {
        // The mode can only change before the current card is answered. Switching to quiz mode
        // loads a quiz if none is present.
        if (quizAnswer == null && recallAnswer == null) {
            recallMode = value
            if (!value && quiz == null) fetchQuiz()
        }
    }

    fun toggleStudyMode() = selectRecallMode(!recallMode)

    /** Studies the selected deck: quiz mode for the test, recall mode otherwise. */
    fun openStudy(quiz: Boolean) {
        // Set before startStudy so the first loadNext already uses the chosen mode.
        recallMode = !quiz
        startStudy(selectedDeck)
    }

    fun fetchQuiz() {
        val source = card ?: return
        // Prevents a second request when a quiz is already loaded or answered.
        if (quiz != null || quizAnswer != null) return
        viewModelScope.launch {
            studyBusy = true
            quizUnavailable = false
            try {
                quiz = api.quiz(source)
            } catch (exception: Exception) {
                // A 409 marks the quiz unavailable without showing an error message.
                if (exception is ApiFailure && exception.status == 409) quizUnavailable = true
                else fail(exception)
            } finally {
                studyBusy = false
            }
        }
    }

    fun answerChoice(index: Int) {
        val source = card ?: return
        val activeQuiz = quiz ?: return
        // Rejects out-of-range indexes and double taps while a submission is pending or already
        // answered.
        if (studyBusy || quizAnswer != null || index !in activeQuiz.choices.indices) return
        viewModelScope.launch {
            studyBusy = true
            try {
                quizAnswer = api.submitChoice(source, activeQuiz, index)
                studied++
            } catch (exception: Exception) { fail(exception) } finally { studyBusy = false }
        }
    }

    fun revealAnswer() {
        val source = card ?: return
        if (studyBusy || recallAnswer != null) return
        viewModelScope.launch {
            studyBusy = true
            try { recallAnswer = api.reveal(source) }
            catch (exception: Exception) { fail(exception) } finally { studyBusy = false }
        }
    }

    fun grade(value: String) {
        val source = card ?: return
        // Only "again", "hard" and "good" are accepted, and only after the answer has been
        // revealed.
        if (studyBusy || recallAnswer == null || value !in setOf("again", "hard", "good")) return
        viewModelScope.launch {
            studyBusy = true
            try {
                api.grade(source, value)
                studied++
                loadNext()
            } catch (exception: Exception) {
                fail(exception)
                // Reset only on failure; on success loadNext has already taken over studyBusy for
                // the next card.
                studyBusy = false
            }
        }
    }

    /**
     * Does not check that the quiz was answered before moving on.
     */
    fun nextAfterQuiz() { loadNext() }

    fun closeStudy() {
        studyOpen = false
        card = null
        // Quiet refresh so dashboard counts reflect the cards studied.
        viewModelScope.launch { reload(true) }
    }
}
