/*
 * Writes JSON Lines log entries to a fresh file per instance, named from the creation time. The
 * constructor makes the directory, picks an unused file name and opens an append-mode writer. Each
 * write wraps the payload with timestamps and the kind, then writes and flushes it under the lock.
 * Callers call close once logging is done.
 */
package com.melvanix.android

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONObject

class AppLogger(
    private val logsDir: File,
) {
    private val lock = Any()
    val file: File
    private val writer: BufferedWriter

    init {
        if (!logsDir.exists()) {
            logsDir.mkdirs()
        }
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
        // If the plain name exists, suffixes _01, _02 and so on are tried in turn until a free one
        // is found.
        var candidate = File(logsDir, "fly_patrol_$stamp.jsonl")
        if (candidate.exists()) {
            var index = 1
            while (true) {
                candidate = File(logsDir, "fly_patrol_${stamp}_${index.toString().padStart(2, '0')}.jsonl")
                if (!candidate.exists()) break
                index += 1
            }
        }
        file = candidate
        writer = BufferedWriter(FileWriter(file, true))
    }

    fun write(kind: String, data: JSONObject) {
        val entry = JSONObject().apply {
            put("ts", nowSec())
            put(
                "ts_iso",
                LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            )
            put("kind", kind)
            put("data", data)
        }
        synchronized(lock) {
            writer.write(entry.toString())
            writer.newLine()
            // Flushing every entry puts each line in the file at once, so a crash loses at most
            // the entry being written.
            writer.flush()
        }
    }

    fun close() {
        synchronized(lock) {
            // Errors while closing are swallowed.
            runCatching { writer.close() }
        }
    }

    private fun nowSec(): Double {
        // Milliseconds become fractional seconds, so 1500 ms gives 1.5.
        return System.currentTimeMillis() / 1000.0
    }
}
