// A stand-in for the flashcards server https://flashcards.example, for tests and the local start
// command: how it reads material (sentences, PDF pages, multipart uploads) and makes the plain
// stand-in cards, plus the built-in demo text.
package ru.lannolix.stubs

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

internal object FlashcardsMaterial {
    class Draft(val question: String, val answer: String, val quote: String)

    class Part(val filename: String?, val bytes: ByteArray) {
        val text get() = String(bytes, Charsets.UTF_8)
    }

    const val DEMO_TITLE = "Пример: природа и наука"

    val DEMO_TEXT = """
        Байкал — самое глубокое озеро на планете. Волга впадает в Каспийское море.
        Эльбрус считается высочайшей вершиной Европы. Петербург основан Петром Первым в 1703 году.
        Луна — единственный естественный спутник Земли. Вода закипает при ста градусах Цельсия.
        Юпитер — крупнейшая планета Солнечной системы. Дмитрий Менделеев составил периодическую таблицу химических элементов.
        Первым космонавтом планеты стал Юрий Гагарин. Фотосинтез происходит в хлоропластах растительных клеток.
    """.trimIndent()

    /** Whitespace is collapsed, then the text is cut after ".", "!", "?" or "…". */
    fun sentences(text: String): List<String> =
        text.replace(Regex("\\s+"), " ").trim().split(Regex("(?<=[.!?…])\\s+")).map { it.trim() }.filter { it.isNotEmpty() }

    /** The sentence's longest word (first of equals, at least 4 letters) becomes the answer. */
    fun draft(sentence: String): Draft? {
        val word = Regex("\\p{L}+").findAll(sentence).maxByOrNull { it.value.length } ?: return null
        if (word.value.length < 4) return null
        return Draft(sentence.replaceRange(word.range, "____"), word.value, sentence)
    }

    /** The first words (up to six) of the first sentence. */
    fun titleFrom(text: String): String =
        sentences(text).firstOrNull().orEmpty().split(' ').take(6).joinToString(" ").take(60).trimEnd(' ', ',', '.', ';', ':', '—', '-')
            .ifBlank { "Материал" }

    fun pageText(document: PDDocument, index: Int): String =
        PDFTextStripper().apply { startPage = index + 1; endPage = index + 1 }.getText(document)

    fun pageImage(document: PDDocument, index: Int): ByteArray {
        System.setProperty("java.awt.headless", "true")
        val image = PDFRenderer(document).renderImageWithDPI(index, 40f)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** Parts of a multipart/form-data body by field name; throws IllegalArgumentException without a boundary. */
    fun multipart(contentType: String, body: ByteArray): Map<String, Part> {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1)
            ?: throw IllegalArgumentException("No boundary")
        // ISO-8859-1 maps every byte to one char and back, so file bytes survive the string round trip.
        val raw = String(body, Charsets.ISO_8859_1)
        val parts = LinkedHashMap<String, Part>()
        for (chunk in raw.split("--$boundary").drop(1)) {
            if (chunk.startsWith("--")) break
            val end = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
            val headers = String(chunk.substring(0, end).toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            val name = Regex("[; ]name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
            val filename = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            parts[name] = Part(filename, chunk.substring(end + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
        return parts
    }
}
