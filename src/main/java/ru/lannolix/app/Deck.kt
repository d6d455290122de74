package ru.lannolix.app

import org.json.JSONObject

data class Deck(
    val id: String,
    val title: String,
    val total: Int,
    val due: Int,
    val learned: Int,
    val blocked: Int,
    val deadline: String?,
    val mode: String
) {
    /**
     * A total of 0 gives 0 instead of dividing by zero. The clamp caps learned above total, e.g.
     * 12/10 → 1.0.
     */
    val progress: Float get() = if (total == 0) 0f else (learned.toFloat() / total).coerceIn(0f, 1f)

    companion object {
        fun read(j: JSONObject) = Deck(
            id = j.cleanString("id"),
            title = j.cleanString("title", "Материал"),
            total = j.optInt("total"),
            due = j.optInt("due"),
            learned = j.optInt("learned"),
            blocked = j.optInt("blocked"),
            deadline = j.cleanString("deadline_date").ifBlank { null },
            mode = j.cleanString("mode")
        )
    }
}
