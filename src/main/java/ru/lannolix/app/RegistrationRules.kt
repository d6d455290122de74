package ru.lannolix.app

/** The registration screen's own rules, as notices; null when the input is fine. */
object RegistrationRules {
    fun problem(phone: String, password: String, confirmation: String): String? = when {
        phone.isBlank() -> "Введите номер телефона."
        password.length < 12 -> "Пароль должен быть не короче 12 символов."
        confirmation != password -> "Пароли не совпадают."
        else -> null
    }
}
