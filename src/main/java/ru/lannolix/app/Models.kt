/*
 * Reads a string key, treating a missing key or JSON null as the default.
 */
package ru.lannolix.app

import org.json.JSONObject

fun JSONObject.cleanString(key: String, default: String = ""): String = if (has(key) && !isNull(key)) optString(key, default) else default
