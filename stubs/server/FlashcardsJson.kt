// A stand-in for the flashcards server https://flashcards.example, for tests and the local start
// command: the tiny JSON writer and reader it uses (objects are Maps, arrays are Lists, whole
// numbers are Longs), so the stand-in needs no JSON library and runs outside Android too.
package ru.lannolix.stubs

internal object FlashcardsJson {
    fun write(value: Any?): String = StringBuilder().also { write(value, it) }.toString()

    private fun write(value: Any?, out: StringBuilder) {
        when (value) {
            null -> out.append("null")
            is String -> quote(value, out)
            is Boolean, is Int, is Long -> out.append(value)
            is Number -> value.toDouble().let { out.append(if (it.isFinite()) it.toString() else "null") }
            is Map<*, *> -> {
                out.append('{')
                value.entries.forEachIndexed { index, (key, item) ->
                    if (index > 0) out.append(',')
                    quote(key.toString(), out)
                    out.append(':')
                    write(item, out)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { index, item ->
                    if (index > 0) out.append(',')
                    write(item, out)
                }
                out.append(']')
            }
            else -> quote(value.toString(), out)
        }
    }

    private fun quote(text: String, out: StringBuilder) {
        out.append('"')
        for (c in text) when (c) {
            '"' -> out.append("\\\"")
            '\\' -> out.append("\\\\")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            '\t' -> out.append("\\t")
            else -> if (c < ' ') out.append("\\u%04x".format(c.code)) else out.append(c)
        }
        out.append('"')
    }

    /** Throws IllegalArgumentException when the text is not one complete JSON value. */
    fun read(text: String): Any? = Reader(text).run {
        val value = value()
        space()
        if (pos != text.length) fail()
        value
    }

    private val ESCAPES = mapOf('"' to '"', '\\' to '\\', '/' to '/', 'b' to '\b', 'f' to '\u000c', 'n' to '\n', 'r' to '\r', 't' to '\t')

    private class Reader(private val s: String) {
        var pos = 0

        fun fail(): Nothing = throw IllegalArgumentException("Bad JSON at $pos")

        fun space() {
            while (pos < s.length && s[pos] in " \t\r\n") pos++
        }

        fun take(c: Char): Boolean = (pos < s.length && s[pos] == c).also { if (it) pos++ }

        fun expect(c: Char) {
            if (!take(c)) fail()
        }

        fun value(): Any? {
            space()
            if (pos >= s.length) fail()
            return when (s[pos]) {
                '{' -> {
                    pos++
                    val map = LinkedHashMap<String, Any?>()
                    space()
                    if (take('}')) return map
                    do {
                        space()
                        val key = string()
                        space()
                        expect(':')
                        map[key] = value()
                        space()
                    } while (take(','))
                    expect('}')
                    map
                }
                '[' -> {
                    pos++
                    val list = ArrayList<Any?>()
                    space()
                    if (take(']')) return list
                    do {
                        list += value()
                        space()
                    } while (take(','))
                    expect(']')
                    list
                }
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        fun word(word: String, value: Any?): Any? {
            if (!s.startsWith(word, pos)) fail()
            pos += word.length
            return value
        }

        fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                if (pos >= s.length) fail()
                when (val c = s[pos++]) {
                    '"' -> return out.toString()
                    '\\' -> {
                        if (pos >= s.length) fail()
                        val e = s[pos++]
                        if (e != 'u') out.append(ESCAPES[e] ?: fail()) else {
                            if (pos + 4 > s.length) fail()
                            out.append(s.substring(pos, pos + 4).toInt(16).toChar())
                            pos += 4
                        }
                    }
                    else -> out.append(c)
                }
            }
        }

        fun number(): Any {
            val start = pos
            while (pos < s.length && s[pos] in "+-0123456789.eE") pos++
            val text = s.substring(start, pos)
            return text.toLongOrNull() ?: text.toDoubleOrNull() ?: fail()
        }
    }
}
