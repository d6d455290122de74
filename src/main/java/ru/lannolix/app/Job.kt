/*
 * Turns a JSON job record into a Job, then derives its progress and a status label. read chooses
 * the count fields by phase: page counts while parsing, recognition counts while recognizing, and
 * part counts otherwise.
 */
package ru.lannolix.app

import org.json.JSONObject

data class Job(val id: String, val title: String, val state: String, val phase: String, val completed: Int, val total: Int, val retryable: Boolean) {
    val active get() = state in setOf("queued", "running", "pending", "processing", "retrying")
    val failed get() = state in setOf("failed", "cancelled")
    /**
     * Yields 0 when total is zero, so there is no division by zero; for example, 3 of 4 gives
     * 0.75.
     */
    val fraction get() = if (total > 0) (completed / total.toFloat()).coerceIn(0f, 1f) else 0f
    val status get() = when {
        failed -> "Обработка приостановлена"
        state == "queued" || state == "pending" -> "В очереди"
        phase == "parsing" || phase == "recognition" || phase == "recognizing" -> "Читаем учебник"
        else -> "Готовим карточки"
    }
    val remaining get() = (total - completed).coerceAtLeast(0)
    companion object {
        fun read(j: JSONObject): Job {
            // processing_phase wins over phase, and with neither key present the phase is
            // generation.
            val phase = j.cleanString("processing_phase", j.cleanString("phase", "generation"))
            val rawTotal = if (phase == "parsing" || phase == "recognition" || phase == "recognizing") {
                // Recognition falls back to total_pages when recognition_total is absent.
                if (phase == "recognition" || phase == "recognizing") j.optInt("recognition_total", j.optInt("total_pages")) else j.optInt("total_pages")
            } else j.optInt("total")
            val total = rawTotal.coerceAtLeast(0)
            val done = if (phase == "parsing" || phase == "recognition" || phase == "recognizing") {
                if (phase == "recognition" || phase == "recognizing") j.optInt("recognition_completed") else j.optInt("parsed_pages")
            } else j.optInt("succeeded_parts", j.optInt("completed"))
            // done is clamped into 0..total, so 7 done of 5 total is stored as 5.
            return Job(j.cleanString("job_id", j.cleanString("id")), j.cleanString("title", "Материал"), j.cleanString("state"), phase, done.coerceIn(0, total.coerceAtLeast(0)), total, j.optBoolean("retryable"))
        }
    }
}
