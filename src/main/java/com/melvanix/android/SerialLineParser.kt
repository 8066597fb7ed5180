package com.melvanix.android

import org.json.JSONObject

/**
 * Extracts the JSON payload from a raw serial line and hands it to the state.
 */
class SerialLineParser(private val state: SkyPatrolState) {
    fun process(port: String, textRaw: String?) {
        val line = textRaw?.trim() ?: ""
        if (line.isEmpty()) {
            return
        }
        // Lines with this prefix are skipped even if they carry a brace.
        if (line.startsWith("[RX] alive ready=")) {
            return
        }
        // Text before the first brace is dropped, so "[RX] {...}" yields "{...}".
        val brace = line.indexOf('{')
        if (brace < 0) {
            return
        }
        val jsonStr = line.substring(brace)
        // Lines cut off before the closing brace are dropped unparsed.
        if (!jsonStr.endsWith("}")) {
            return
        }
        val obj =
            try {
                JSONObject(jsonStr)
            } catch (_: Exception) {
                return
            }
        // Bare heartbeats without a node identity are ignored
        val isHeartbeat = obj.opt("heartbeat").asBoolean()
        if (isHeartbeat && !obj.has("node_id") && !obj.has("mac")) {
            return
        }
        state.ingest(port, obj, jsonStr)
    }
}

/**
 * Cuts a byte stream into lines on '\n' only; any '\r' stays in the line. Bytes after the last
 * newline wait for a later chunk, so a character split across two chunks is decoded whole. For
 * example, chunks "A,1\nB," then "2\n" give "A,1", then "B,2".
 */
internal class LineBuffer {
    private var pending = ByteArray(0)

    fun feed(data: ByteArray): List<String> {
        val bytes = pending + data
        val end = bytes.lastIndexOf('\n'.code.toByte())
        pending = bytes.copyOfRange(end + 1, bytes.size)
        return String(bytes, 0, end + 1, Charsets.UTF_8).split('\n').dropLast(1)
    }
}
