/*
 * Draws the password field's trailing icon from the shared showPassword state, which it reads
 * while composing so it updates when the state changes.
 */
package ru.lannolix.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Trailing icon of the password field; shows or hides the password depending on [showPassword].
 */
internal class PasswordVisibilityIcon(
    private val showPassword: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The icon and label name what a tap would do: VisibilityOff with "hide password" while
        // the password is visible, Visibility with "show password" while it is hidden.
        Icon(
            if (showPassword.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
            contentDescription = if (showPassword.value) "Скрыть пароль" else "Показать пароль"
        )
    }
}
