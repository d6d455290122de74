package ru.lannolix.app

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.lannolix.stubs.FlashcardsServer
import ru.lannolix.stubs.StandIns
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class AuthTest : AppTest() {
    private val storedCookie get() =
        vm.getApplication<Application>().getSharedPreferences("lannolix_secure_session", Context.MODE_PRIVATE).getString("session_cookie", null)

    @Test
    fun signInRefusesBlankAndWrongInputThenOpensToday() {
        host.tap("Войти")
        waitText("Введите логин и пароль.")
        host.type("Логин", FlashcardsServer.USERNAME)
        host.type("Пароль", "not the password")
        host.tap("Показать пароль")
        rule.onNode(hasSetTextAction() and hasText("Пароль")).assert(hasText("not the password"))
        host.node("Скрыть пароль")
        host.tap("Войти")
        waitText("Неверный логин или пароль.")
        assertEquals(false, vm.authenticated)
        signIn()
        waitText("Пока всё повторено")
        assertEquals(FlashcardsServer.USERNAME, vm.identity?.username)
    }

    @Test
    fun sessionIsStoredEncryptedAndSurvivesARestart() {
        signIn()
        waitText("карточек ждут повторения")
        val value = vm.api.cookieHeader().substringAfter("=")
        assertTrue(value.isNotBlank())
        assertFalse(storedCookie!!.contains(value))
        val restarted = LannolixViewModel(vm.getApplication())
        assertNull(restarted.authenticated)
        waitFor("the restarted session") { restarted.dashboard }
        assertEquals(true, restarted.authenticated)
    }

    @Test
    fun registrationIsPendingUntilApproved() {
        host.tap("Нет аккаунта? Отправить заявку")
        host.type("Телефон", "8 (900) 123-45-67")
        host.type("Пароль", "twelve chars")
        host.type("Повторите пароль", "twelve chars!")
        rule.onNodeWithText("Отправить заявку").assertIsNotEnabled()
        host.type("Повторите пароль", "twelve chars")
        rule.onNodeWithText("Отправить заявку").assertIsEnabled()
        host.tap("Отправить заявку")
        waitText("Заявка отправлена!")
        waitText("+79001234567")
        host.tap("Перейти ко входу")
        host.type("Логин", "+7 900 123 45 67")
        host.type("Пароль", "twelve chars")
        host.tap("Войти")
        waitText("администратор")
        assertEquals(false, vm.authenticated)
        server.approve("+79001234567")
        host.tap("Войти")
        waitFor("sign-in after approval") { vm.authenticated?.takeIf { it } }
    }

    @Test
    fun signOutFromProfileClearsTheSession() {
        signIn()
        host.tap("Профиль")
        waitText(FlashcardsServer.USERNAME)
        waitText("user")
        host.tap("Выйти")
        waitText("Нет аккаунта? Отправить заявку")
        assertNull(vm.identity)
        assertNull(vm.dashboard)
        assertNull(storedCookie)
        assertEquals("", vm.api.cookieHeader())
    }

    @Test
    fun anExpiredSessionReturnsToSignIn() {
        signIn()
        waitText("карточек ждут повторения")
        server.dropSessions()
        host.tap("Обновить")
        waitText("Сеанс завершился. Войдите ещё раз.")
        assertEquals(false, vm.authenticated)
        host.node("Нет аккаунта? Отправить заявку")
    }

    @Test
    fun registrationRulesAndServerRefusalsReachTheScreen() {
        assertEquals("Введите номер телефона.", RegistrationRules.problem(" ", "twelve chars", "twelve chars"))
        assertEquals("Пароль должен быть не короче 12 символов.", RegistrationRules.problem("+7", "eleven char", "eleven char"))
        assertEquals("Пароли не совпадают.", RegistrationRules.problem("+7", "twelve chars", "twelve charz"))
        assertNull(RegistrationRules.problem("+7", "twelve chars", "twelve chars"))
        rule.runOnUiThread { vm.register("+7", "short", "short") }
        waitText("Пароль должен быть не короче 12 символов.")
        rule.runOnUiThread { vm.register("+7 900 000 00 01", "twelve chars", "twelve chars") }
        waitFor("the request") { vm.pendingRegistrationPhone }
        rule.runOnUiThread { vm.register("+7 900 000 00 01", "twelve chars", "twelve chars") }
        waitFor("the duplicate refused") { vm.message?.takeIf { it != "Пароль должен быть не короче 12 символов." } }
        assertEquals(
            Identity(false, "", "user"),
            Identity.read(JSONObject("""{"username":null,"role":null}""")),
        )
        assertEquals(Identity(true, "a", "admin"), Identity.read(JSONObject("""{"authenticated":true,"username":"a","role":"admin"}""")))
    }

    @Test
    fun apiClientRefusesALoginWithoutSessionAndANonPendingRegistration() {
        StandIns.stopServer()
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/stand-in/server.p12").inputStream().use { load(it, "stand-in".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "stand-in".toCharArray()) }.keyManagers, null, null)
        }
        val fake = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                val body = """{"ok":true,"status":"approved"}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val login = runCatching { runBlocking { vm.api.login("a", "b") } }.exceptionOrNull() as ApiFailure
            assertEquals(401, login.status)
            assertEquals("Не удалось сохранить сеанс. Попробуйте снова.", login.message)
            val register = runCatching { runBlocking { vm.api.register("+7", "twelve chars") } }.exceptionOrNull() as ApiFailure
            assertEquals(502, register.status)
        } finally {
            fake.stop(0)
        }
    }
}
