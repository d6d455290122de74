/*
 * Parses the account identity from a JSON object, with the role defaulting to user.
 */
package ru.lannolix.app

import org.json.JSONObject

data class Identity(val authenticated: Boolean, val username: String, val role: String) {
    companion object {
        fun read(j: JSONObject) = Identity(j.optBoolean("authenticated"), j.cleanString("username"), j.cleanString("role", "user"))
    }
}
