package ru.lannolix.app

/**
 * Data class equality compares all three strings.
 */
data class CardPreview(val question: String, val answer: String, val quote: String)
