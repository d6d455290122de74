// A stand-in for the flashcards server https://flashcards.example, for tests and the local start
// command: an in-memory HTTPS server that answers the calls the app's ApiClient makes (accounts,
// material jobs, decks, study with SM-2 scheduling, quizzes and page images).
package ru.lannolix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.apache.pdfbox.Loader
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class FlashcardsServer(
    private val keyStore: File,
    private val password: String,
    private val port: Int = 443,
    private val stepMillis: Long = 150,
) {
    companion object {
        const val USERNAME = "student"
        const val PASSWORD = "lannolix-demo-2026"
        private const val BATCH = 10
        private const val DAY = 86_400_000L
        private const val PART_SENTENCES = 3
        private val GRADES = setOf("again", "hard", "good")
    }

    private class Failure(val status: Int, message: String) : Exception(message)

    private class Account(val login: String, val password: String, val role: String, var pending: Boolean)

    private class Deck(val id: String, val owner: String, var title: String, val deadline: String?) {
        val cards = mutableListOf<Card>()
        val images = mutableListOf<String>()
        var reviews = 0
        var incorrect = 0
    }

    private class Card(
        val id: String, val deck: Deck, val question: String, val answer: String, val quote: String,
        val image: String?, var due: Long,
    ) {
        var ease = 2.5; var repetitions = 0; var interval = 0.0; var version = 1; var lastGrade: String? = null
    }

    private class Job(
        val id: String, val owner: String, val title: String, val deadline: String?,
        val text: String?, val pdf: ByteArray?, val images: Boolean, val ocr: Boolean,
    ) {
        var state = "queued"; var phase = "parsing"; var error: String? = null
        var totalPages = 0; var parsedPages = 0; var recognitionTotal = 0; var recognitionCompleted = 0
        var total = 0; var succeeded = 0
    }

    private class Quiz(val card: Card, val version: Int, val options: List<String>, val correct: Int)

    private val lock = Any()
    private val random = SecureRandom()
    private val accounts = LinkedHashMap<String, Account>()
    private val sessions = HashMap<String, String>()
    private val decks = LinkedHashMap<String, Deck>()
    private val cards = HashMap<String, Card>()
    private val jobs = LinkedHashMap<String, Job>()
    private val images = HashMap<String, Pair<String, ByteArray>>()
    private val quizzes = HashMap<String, Quiz>()
    private var counter = 0
    private var http: HttpsServer? = null
    private var pool: ExecutorService? = null
    private var worker: ExecutorService? = null

    init {
        reset()
    }

    fun start(): FlashcardsServer = apply {
        System.setProperty("java.awt.headless", "true")
        val store = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password.toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        worker = Executors.newSingleThreadExecutor(daemon("flashcards-worker"))
        pool = Executors.newCachedThreadPool(daemon("flashcards-http"))
        http = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { handle(it) }
            executor = pool
            start()
        }
    }

    fun stop() {
        http?.stop(0)
        pool?.shutdownNow()
        worker?.shutdownNow()
        http = null
    }

    /** Back to the seeded state; a job being processed notices it is gone and stops. */
    fun reset() {
        synchronized(lock) {
            listOf(accounts, sessions, decks, cards, jobs, images, quizzes).forEach { it.clear() }
            accounts[USERNAME] = Account(USERNAME, PASSWORD, "user", pending = false)
        }
    }

    fun approve(phone: String) {
        synchronized(lock) {
            val account = accounts[loginKey(phone)] ?: throw IllegalArgumentException("No registration for $phone")
            account.pending = false
        }
    }

    fun dropSessions() {
        synchronized(lock) { sessions.clear() }
    }

    private fun daemon(name: String) = ThreadFactory { Thread(it, name).apply { isDaemon = true } }

    // ---- HTTP ----

    private fun handle(exchange: HttpExchange) {
        try {
            val raw = exchange.requestBody.readBytes()
            val (status, result) = try {
                200 to synchronized(lock) { route(exchange, raw) }
            } catch (failure: Failure) {
                failure.status to mapOf("detail" to failure.message)
            } catch (exception: Exception) {
                exception.printStackTrace()
                500 to mapOf("detail" to "Внутренняя ошибка сервера.")
            }
            val png = result is ByteArray
            val bytes = if (png) result as ByteArray else JSONObject(result as Map<*, *>).toString().toByteArray()
            exchange.responseHeaders.set("Content-Type", if (png) "image/png" else "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    /** Runs under the lock. Returns a JSON value, or ByteArray for a PNG. Paths are matched exactly. */
    private fun route(exchange: HttpExchange, raw: ByteArray): Any? {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        var id = ""
        fun at(verb: String, pattern: String): Boolean {
            val match = Regex(pattern).matchEntire(path)?.takeIf { verb == method } ?: return false
            id = match.groupValues.getOrElse(1) { "" }
            return true
        }
        fun user() = session(exchange) ?: throw Failure(401, "Войдите в аккаунт, чтобы продолжить.")
        fun body() = json(raw)
        return when {
            at("POST", "/api/auth/register") -> register(body())
            at("POST", "/api/auth/login") -> login(body(), exchange)
            at("GET", "/api/auth/me") -> me(exchange)
            at("POST", "/api/auth/logout") -> {
                cookie(exchange)?.let { sessions.remove(it) }
                mapOf("ok" to true)
            }
            at("GET", "/api/dashboard") -> dashboard(user())
            at("GET", "/api/jobs") -> user().let { u -> mapOf("jobs" to jobs.values.filter { it.owner == u }.map(::jobJson)) }
            at("POST", "/api/material") -> material(user(), body())
            at("POST", "/api/pdf") -> pdf(user(), exchange.requestHeaders.getFirst("Content-Type").orEmpty(), raw)
            at("POST", "/api/demo") ->
                enqueue(Job(newId("j"), user(), FlashcardsMaterial.DEMO_TITLE, null, FlashcardsMaterial.DEMO_TEXT, null, false, false))
            at("POST", "/api/jobs/([^/]+)/retry") -> retry(user(), id)
            at("GET", "/api/decks/([^/]+)") -> deckDetail(deck(user(), id))
            at("PATCH", "/api/decks/([^/]+)/title") -> rename(deck(user(), id), body())
            at("DELETE", "/api/decks/([^/]+)") -> delete(deck(user(), id))
            at("GET", "/api/next") -> next(user(), query(exchange, "deck"))
            at("POST", "/api/cards/([^/]+)/review") -> review(card(user(), id), body())
            at("POST", "/api/cards/([^/]+)/quiz") -> quiz(card(user(), id), body())
            at("POST", "/api/cards/([^/]+)/quiz/answer") -> quizAnswer(card(user(), id), body())
            at("GET", "/api/cards/([^/]+)/answer") -> card(user(), id).let {
                mapOf("answer" to it.answer, "quote" to it.quote, "source_image" to sourceImage(it))
            }
            at("GET", "/api/images/([^/]+)\\.png") -> user().let { u ->
                images[id]?.takeIf { it.first == u }?.second ?: throw Failure(404, "Изображение не найдено.")
            }
            else -> throw Failure(404, "Адрес не найден.")
        }
    }

    private fun json(raw: ByteArray): JSONObject {
        if (raw.isEmpty()) return JSONObject()
        return try {
            JSONObject(String(raw, Charsets.UTF_8))
        } catch (exception: JSONException) {
            throw Failure(400, "Некорректный запрос.")
        }
    }

    private fun query(exchange: HttpExchange, name: String): String? =
        exchange.requestURI.rawQuery?.split('&')?.map { it.split('=', limit = 2) }?.firstOrNull { it[0] == name }
            ?.getOrNull(1)?.let { URLDecoder.decode(it, Charsets.UTF_8) }?.ifBlank { null }

    private fun newId(prefix: String) = "$prefix${++counter}"

    // ---- Accounts ----

    private fun phone(text: String): String {
        val digits = text.filter(Char::isDigit)
        return "+" + if (digits.length == 11 && digits[0] == '8') "7" + digits.drop(1) else digits
    }

    /** A login that looks like a phone number (digits, spaces, "+-()") is normalised as one. */
    private fun loginKey(text: String): String {
        val login = text.trim()
        val phoneLike = login.any(Char::isDigit) && login.all { it.isDigit() || it in "+-() " }
        return if (phoneLike) phone(login) else login
    }

    private fun cookie(exchange: HttpExchange): String? =
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("lannolix-session=") }?.substringAfter('=')

    private fun session(exchange: HttpExchange): String? = cookie(exchange)?.let { sessions[it] }

    private fun register(body: JSONObject): Any {
        val typed = (body.opt("phone") as? String).orEmpty()
        val secret = (body.opt("password") as? String).orEmpty()
        if (secret.length < 12) throw Failure(400, "Пароль должен быть не короче 12 символов.")
        if (typed.none(Char::isDigit)) throw Failure(400, "Укажите номер телефона.")
        val login = phone(typed)
        if (login in accounts) throw Failure(409, "Этот номер уже зарегистрирован.")
        accounts[login] = Account(login, secret, "user", pending = true)
        return mapOf("ok" to true, "status" to "pending", "phone" to login)
    }

    private fun login(body: JSONObject, exchange: HttpExchange): Any {
        val account = accounts[loginKey((body.opt("username") as? String).orEmpty())]
        if (account == null || account.password != body.opt("password")) throw Failure(401, "Неверный логин или пароль.")
        if (account.pending) throw Failure(403, "Заявка на регистрацию ожидает подтверждения администратора.")
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        sessions[token] = account.login
        exchange.responseHeaders.add("Set-Cookie", "lannolix-session=$token; Path=/; HttpOnly; Secure")
        return mapOf("ok" to true)
    }

    private fun me(exchange: HttpExchange): Any {
        val account = session(exchange)?.let { accounts[it] } ?: return mapOf("authenticated" to false)
        return mapOf("authenticated" to true, "username" to account.login, "role" to account.role)
    }

    // ---- Material and jobs ----

    private fun deadline(value: Any?) = (value as? String)?.trim()?.ifBlank { null }

    private fun material(user: String, body: JSONObject): Any {
        val text = (body.opt("text") as? String).orEmpty().trim()
        if (text.length < 30) throw Failure(400, "Добавьте минимум 30 символов текста.")
        val given = (body.opt("title") as? String).orEmpty().trim()
        val title = if (body.opt("auto_title") == true || given.isEmpty()) FlashcardsMaterial.titleFrom(text) else given
        return enqueue(Job(newId("j"), user, title, deadline(body.opt("deadline_date")), text, null, false, false))
    }

    private fun pdf(user: String, contentType: String, raw: ByteArray): Any {
        val parts = try {
            FlashcardsMaterial.multipart(contentType, raw)
        } catch (exception: IllegalArgumentException) {
            throw Failure(400, "Некорректный запрос.")
        }
        val file = parts["file"] ?: throw Failure(400, "Выберите PDF-файл.")
        if (!String(file.bytes, Charsets.ISO_8859_1).startsWith("%PDF")) throw Failure(400, "Файл не похож на PDF.")
        fun field(name: String) = parts[name]?.text?.trim().orEmpty()
        val given = field("title")
        val title = if (field("auto_title") == "true" || given.isEmpty()) {
            file.filename.orEmpty().replace(Regex("(?i)\\.pdf$"), "").trim().ifBlank { "Материал" }
        } else given
        val job = Job(
            newId("j"), user, title, deadline(field("deadline_date")), null, file.bytes,
            images = field("include_images") == "true", ocr = field("ocr_handwriting") == "true",
        )
        return enqueue(job)
    }

    private fun enqueue(job: Job): Any {
        jobs[job.id] = job
        worker?.execute { process(job) }
        return mapOf("ok" to true, "job_id" to job.id)
    }

    private fun retry(user: String, id: String): Any {
        val job = jobs[id]?.takeIf { it.owner == user } ?: throw Failure(404, "Задание не найдено.")
        if (job.state != "failed") throw Failure(409, "Задание уже обрабатывается.")
        job.apply {
            state = "queued"; phase = "parsing"; error = null
            totalPages = 0; parsedPages = 0; recognitionTotal = 0; recognitionCompleted = 0; total = 0; succeeded = 0
        }
        return enqueue(job)
    }

    private fun jobJson(job: Job) = mapOf(
        "id" to job.id, "job_id" to job.id, "title" to job.title, "state" to job.state,
        "processing_phase" to job.phase, "total_pages" to job.totalPages, "parsed_pages" to job.parsedPages,
        "recognition_total" to job.recognitionTotal, "recognition_completed" to job.recognitionCompleted,
        "total" to job.total, "succeeded_parts" to job.succeeded, "retryable" to (job.state == "failed"),
        "error" to job.error,
    )

    /** Waits one step, then applies the change unless the job is gone (reset); false means stop. */
    private fun step(job: Job, change: Job.() -> Unit): Boolean {
        Thread.sleep(stepMillis)
        synchronized(lock) {
            if (jobs[job.id] !== job) return false
            job.change()
            return true
        }
    }

    private fun fail(job: Job, message: String) {
        step(job) { state = "failed"; error = message }
    }

    /** Runs on the worker thread: parsing, optional recognition, generation, then the deck. */
    private fun process(job: Job) {
        try {
            if (!step(job) { state = "running"; phase = "parsing"; if (pdf == null) totalPages = 1 }) return
            val pages = mutableListOf<String>()
            val pictures = mutableListOf<ByteArray?>()
            if (job.pdf == null) {
                pages += job.text.orEmpty()
                if (!step(job) { parsedPages = 1 }) return
            } else {
                val document = try {
                    Loader.loadPDF(job.pdf)
                } catch (exception: java.io.IOException) {
                    return fail(job, "Не удалось прочитать PDF.")
                }
                document.use {
                    if (!step(job) { totalPages = document.numberOfPages }) return
                    for (index in 0 until document.numberOfPages) {
                        pages += FlashcardsMaterial.pageText(document, index)
                        pictures += if (job.images) FlashcardsMaterial.pageImage(document, index) else null
                        if (!step(job) { parsedPages = index + 1 }) return
                    }
                }
            }
            if (job.ocr) {
                // The stand-in cannot read handwriting: it only passes over the pages.
                if (!step(job) { phase = "recognition"; recognitionTotal = pages.size }) return
                for (index in pages.indices) if (!step(job) { recognitionCompleted = index + 1 }) return
            }
            val sentences = pages.flatMapIndexed { page, text -> FlashcardsMaterial.sentences(text).map { it to page } }
            if (sentences.isEmpty()) return fail(job, "В материале не найден текст. Загрузите PDF с текстовым слоем.")
            val parts = sentences.chunked(PART_SENTENCES)
            if (!step(job) { phase = "generation"; total = parts.size }) return
            val drafts = mutableListOf<Pair<FlashcardsMaterial.Draft, Int>>()
            parts.forEachIndexed { index, part ->
                part.mapNotNullTo(drafts) { (sentence, page) -> FlashcardsMaterial.draft(sentence)?.let { it to page } }
                if (!step(job) { succeeded = index + 1 }) return
            }
            if (drafts.isEmpty()) return fail(job, "Не удалось составить карточки из этого материала.")
            synchronized(lock) {
                if (jobs.remove(job.id) !== job) return
                finish(job, drafts, pictures)
            }
        } catch (exception: InterruptedException) {
            // The server is stopping.
        } catch (exception: Exception) {
            exception.printStackTrace()
            fail(job, "Не удалось обработать материал.")
        }
    }

    private fun finish(job: Job, drafts: List<Pair<FlashcardsMaterial.Draft, Int>>, pictures: List<ByteArray?>) {
        val deck = Deck(newId("d"), job.owner, job.title, job.deadline)
        val pageImages = HashMap<Int, String>()
        val now = System.currentTimeMillis()
        for ((draft, page) in drafts) {
            val image = pictures.getOrNull(page)?.let { bytes ->
                pageImages.getOrPut(page) { newId("i").also { images[it] = job.owner to bytes; deck.images += it } }
            }
            val card = Card(newId("c"), deck, draft.question, draft.answer, draft.quote, image, now)
            deck.cards += card
            cards[card.id] = card
        }
        decks[deck.id] = deck
    }

    // ---- Decks ----

    private fun deck(user: String, id: String) = decks[id]?.takeIf { it.owner == user } ?: throw Failure(404, "Материал не найден.")

    private fun card(user: String, id: String) = cards[id]?.takeIf { it.deck.owner == user } ?: throw Failure(404, "Карточка не найдена.")

    /** Reviewed cards plus the first BATCH never-reviewed ones; later new cards stay blocked. */
    private fun unlocked(deck: Deck): List<Card> {
        var fresh = 0
        return deck.cards.filter { it.lastGrade != null || fresh++ < BATCH }
    }

    private fun dashboard(user: String): Any {
        val now = System.currentTimeMillis()
        val list = decks.values.filter { it.owner == user }.map { deck ->
            val fresh = deck.cards.count { it.lastGrade == null }
            mapOf(
                "id" to deck.id, "title" to deck.title, "total" to deck.cards.size,
                "due" to unlocked(deck).count { it.due <= now },
                "learned" to deck.cards.count { it.lastGrade != null && it.lastGrade != "again" },
                "blocked" to fresh - minOf(fresh, BATCH), "deadline_date" to deck.deadline, "mode" to "mixed",
                "reviews" to deck.reviews,
            )
        }
        val sums = listOf("total", "due", "learned", "blocked", "reviews").associateWith { key -> list.sumOf { it[key] as Int } }
        return mapOf("decks" to list) + sums
    }

    private fun deckDetail(deck: Deck) = mapOf(
        "id" to deck.id, "title" to deck.title,
        "cards" to deck.cards.map { mapOf("question" to it.question, "answer" to it.answer, "quote" to it.quote) },
        "batch_size" to BATCH, "incorrect" to deck.incorrect,
        "average_ease" to if (deck.cards.isEmpty()) 0.0 else deck.cards.map { it.ease }.average(),
    )

    private fun rename(deck: Deck, body: JSONObject): Any {
        val title = (body.opt("title") as? String).orEmpty().trim()
        if (title.isEmpty()) throw Failure(400, "Введите название материала.")
        deck.title = title
        return mapOf("ok" to true)
    }

    private fun delete(deck: Deck): Any {
        decks.remove(deck.id)
        deck.cards.forEach { cards.remove(it.id) }
        deck.images.forEach { images.remove(it) }
        quizzes.values.removeAll { it.card.deck === deck }
        return mapOf("ok" to true)
    }

    // ---- Study ----

    private fun next(user: String, deckId: String?): Any {
        val now = System.currentTimeMillis()
        val card = decks.values.filter { it.owner == user && (deckId == null || it.id == deckId) }
            .flatMap(::unlocked).filter { it.due <= now }.minByOrNull { it.due }
        return mapOf("card" to card?.let { mapOf("id" to it.id, "deck_id" to it.deck.id, "version" to it.version, "question" to it.question) })
    }

    private fun checkVersion(card: Card, version: Any?) {
        if ((version as? Number)?.toLong() != card.version.toLong()) {
            throw Failure(409, "Карточка уже изменилась. Загрузите её заново.")
        }
    }

    /** SM-2: again resets, hard grows the interval by 1.2, good goes 1, 6, then interval × ease. */
    private fun grade(card: Card, grade: String) {
        when (grade) {
            "again" -> { card.repetitions = 0; card.interval = 1.0; card.ease -= 0.2; card.deck.incorrect++ }
            "hard" -> { card.interval = maxOf(1.0, card.interval * 1.2); card.ease -= 0.15; card.repetitions++ }
            else -> {
                card.interval = when (card.repetitions) { 0 -> 1.0; 1 -> 6.0; else -> card.interval * card.ease }
                card.repetitions++
            }
        }
        card.ease = maxOf(1.3, card.ease)
        card.due = System.currentTimeMillis() + (card.interval * DAY).toLong()
        card.version++
        card.lastGrade = grade
        card.deck.reviews++
    }

    private fun review(card: Card, body: JSONObject): Any {
        val grade = body.opt("grade") as? String
        if (grade !in GRADES) throw Failure(400, "Оценка должна быть again, hard или good.")
        checkVersion(card, body.opt("version"))
        grade(card, grade!!)
        return mapOf("ok" to true, "version" to card.version)
    }

    private fun quiz(card: Card, body: JSONObject): Any {
        checkVersion(card, body.opt("version"))
        val others = card.deck.cards.map { it.answer }.distinct().filter { it != card.answer }
        if (others.size < 3) throw Failure(409, "Для теста в этом материале пока мало разных ответов.")
        val options = (others.shuffled().take(3) + card.answer).shuffled()
        val id = newId("q")
        quizzes[id] = Quiz(card, card.version, options, options.indexOf(card.answer))
        return mapOf("quiz_id" to id, "options" to options)
    }

    private fun quizAnswer(card: Card, body: JSONObject): Any {
        val id = body.opt("quiz_id") as? String
        val quiz = quizzes[id]?.takeIf { it.card === card } ?: throw Failure(404, "Тест не найден.")
        val choice = (body.opt("choice") as? Number)?.toInt()?.takeIf { it in quiz.options.indices }
            ?: throw Failure(400, "Выберите один из вариантов.")
        if (quiz.version != card.version) throw Failure(409, "Карточка уже изменилась. Загрузите её заново.")
        quizzes.remove(id)
        val correct = choice == quiz.correct
        grade(card, if (correct) "good" else "again")
        return mapOf(
            "correct" to correct, "selected_index" to choice, "correct_index" to quiz.correct, "answer" to card.answer,
            "explanation" to "Правильный ответ — «${card.answer}», так сказано в материале.",
            "quote" to card.quote, "source_image" to sourceImage(card),
        )
    }

    private fun sourceImage(card: Card) = card.image?.let { mapOf("url" to "/api/images/$it.png") }
}
