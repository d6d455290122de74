package ru.lannolix.app

import org.json.JSONArray
import org.json.JSONObject

data class Dashboard(val decks: List<Deck>, val total: Int, val due: Int, val learned: Int, val reviews: Int) {
    companion object {
        fun read(j: JSONObject): Dashboard {
            // A missing or non-array decks field yields an empty list.
            val array = j.optJSONArray("decks") ?: JSONArray()
            // Entries that are not objects are skipped, so decks can be shorter than the array.
            val decks = (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(Deck::read) }
            return Dashboard(decks, j.optInt("total"), j.optInt("due"), j.optInt("learned"), j.optInt("reviews"))
        }
    }
}
