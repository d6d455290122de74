package ru.lannolix.app

import org.json.JSONObject

data class AnswerResult(
    val correct: Boolean,
    val selectedIndex: Int,
    val correctIndex: Int,
    val answer: String,
    val explanation: String,
    val quote: String,
    val imageUrl: String?
) {
    companion object {
        /**
         * Missing fields fall back to false and 0. imageUrl is null when source_image is absent,
         * not an object, or its url is blank.
         */
        fun read(j: JSONObject) = AnswerResult(
            correct = j.optBoolean("correct"),
            selectedIndex = j.optInt("selected_index"),
            correctIndex = j.optInt("correct_index"),
            answer = j.cleanString("answer"),
            explanation = j.cleanString("explanation"),
            quote = j.cleanString("quote"),
            imageUrl = j.optJSONObject("source_image")?.cleanString("url")?.takeIf { it.isNotBlank() }
        )
    }
}
