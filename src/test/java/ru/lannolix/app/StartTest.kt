/*
 * Checks that with the server offline the app opens on the sign-in screen, with login and password
 * fields and the link for requesting an account.
 */
package ru.lannolix.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.lannolix.stubs.AppHost
import ru.lannolix.stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Order 0 makes StandIns stop the server before the activity rule at order 1 launches
     * MainActivity.
     */
    @get:Rule(order = 0)
    val standIns = StandIns(online = false)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun withoutServerTheSignInScreenShows() {
        AppHost(rule).settle()
        rule.onNode(hasSetTextAction() and hasText("Логин")).assertIsDisplayed()
        rule.onNode(hasSetTextAction() and hasText("Пароль")).assertIsDisplayed()
        rule.onNodeWithText("Нет аккаунта? Отправить заявку").assertIsDisplayed()
    }
}
