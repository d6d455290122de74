/*
 * Parses a quiz id and its answer choices from JSON; a missing options array yields an empty
 * choice list.
 */
package ru.lannolix.app

import org.json.JSONArray
import org.json.JSONObject

data class Quiz(val id: String, val choices: List<String>) {
    companion object {
        fun read(j: JSONObject): Quiz {
            val array = j.optJSONArray("options") ?: JSONArray()
            return Quiz(j.cleanString("quiz_id"), (0 until array.length()).map { array.optString(it) })
        }
    }
}
