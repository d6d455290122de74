package ru.lannolix.app

import org.json.JSONObject

/**
 * The card being studied; version goes back with every quiz and review so the server can refuse
 * a stale one.
 */
data class StudyCard(val id: String, val version: Int, val question: String) {
    companion object {
        fun read(j: JSONObject) = StudyCard(j.cleanString("id"), j.optInt("version"), j.cleanString("question"))
    }
}
