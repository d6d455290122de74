package ru.lannolix.app

import org.json.JSONArray
import org.json.JSONObject

data class DeckDetail(
    val id: String,
    val title: String,
    val cards: List<CardPreview>,
    val batchSize: Int,
    val incorrect: Int,
    val averageEase: Double,
) {
    companion object {
        fun read(j: JSONObject): DeckDetail {
            // A missing or non-array cards field gives a deck with no cards.
            val array = j.optJSONArray("cards") ?: JSONArray()
            return DeckDetail(
                j.cleanString("id"),
                j.cleanString("title"),
                (0 until array.length()).mapNotNull {
                    // Non-object entries are dropped, so a card's list position can differ from
                    // its index in the JSON array.
                    array.optJSONObject(it)?.let { card ->
                        CardPreview(
                            card.cleanString("question"),
                            card.cleanString("answer"),
                            card.cleanString("quote")
                        )
                    }
                },
                j.optInt("batch_size"),
                j.optInt("incorrect"),
                j.optDouble("average_ease", 0.0),
            )
        }
    }
}
