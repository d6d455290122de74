/*
 * Parses an answer and its quote from JSON, along with an optional source image URL.
 */
package ru.lannolix.app

import org.json.JSONObject

data class RecallAnswer(val answer: String, val quote: String, val imageUrl: String?) {
    companion object {
        fun read(j: JSONObject): RecallAnswer {
            return RecallAnswer(
                answer = j.cleanString("answer"),
                quote = j.cleanString("quote"),
                imageUrl = j.optJSONObject("source_image")?.cleanString("url")?.takeIf { it.isNotBlank() }
            )
        }
    }
}
