package ru.lannolix.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Trailing icon of the password field; shows or hides the password depending on [showPassword].
 */
internal class PasswordVisibilityIcon(
    private val showPassword: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Low two bits equal to 2 mean nothing changed, so while the composer is skipping the
        // previous icon is reused.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(435143706, changed, -1, "ru.lannolix.app.LoginScreen.<anonymous>.<anonymous>.<anonymous> (HomeScreens.kt:86)")
        }
        // Reading showPassword.value here ties this icon to the state. While the password is
        // shown, the crossed eye and its description name hiding it.
        Icon(
            if (showPassword.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
            contentDescription = if (showPassword.value) "Скрыть пароль" else "Показать пароль"
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
