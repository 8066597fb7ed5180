/*
 * Starts LocalHttpServer on a fixed local port over a fresh SkyPatrolState and checks its routes
 * with real HTTP requests through HttpURLConnection. Each test feeds the state through
 * SerialLineParser or reads its current log path. It then compares what the page, asset, state,
 * history and delete routes answer, error codes included.
 */
package com.melvanix.android

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalHttpServerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = Files.createTempDirectory("logs").toFile()
    private val state = SkyPatrolState(dir, AppLogger(dir), "signatures", loadSignatureStats(app.assets))
    /**
     * JUnit builds a new instance for every test, and so a new server on the same PORT, which is
     * why tearDown must stop it before the next test binds that port.
     */
    private val server = LocalHttpServer(app, state, PORT).apply { start(5000, false) }

    @After
    fun tearDown() = server.stop()

    @Test
    fun servesPageLiveStateAndHistory() {
        SerialLineParser(state).process("usb:1", """{"mac":"aa","basic_id":"B7","drone_lat":1,"drone_long":2}""")
        assertTrue(get("/").second.contains("<script src=\"/assets/app.js\"></script>"))
        assertEquals(200, get("/assets/app.js").first)
        val live = JSONObject(get("/api/state?x=1").second)
        assertEquals("B7", live.getJSONArray("active_targets").getJSONObject(0).getString("basic_id"))
        val name = File(state.currentLogFilePath()).name
        assertEquals(name, JSONObject(get("/api/history").second).getJSONArray("files").getJSONObject(0).getString("name"))
        val details = JSONObject(get("/api/history/$name").second)
        // A single point gives bounds whose minimum and maximum coincide: latitude 1, longitude 2.
        assertEquals("""{"min_lat":1,"min_lon":2,"max_lat":1,"max_lon":2}""", details.getJSONObject("bounds").toString())
        assertTrue(get("/history/$name").second.contains("\"basic_id\":\"B7\""))
    }

    @Test
    fun errorAnswers() {
        // A name without .jsonl is refused with 400, while a well-formed name for a missing file
        // gives 404; DELETE is expected to follow the same split.
        assertEquals(400, get("/api/history/notes.txt").first)
        assertEquals(404, get("/api/history/none.jsonl").first)
        assertEquals(404, get("/history/none.jsonl").first)
        assertEquals(404, get("/assets/none.js").first)
        assertEquals(404, get("/elsewhere").first)
        assertEquals(400, request("DELETE", "/api/history/notes.txt").first)
        assertEquals(404, request("DELETE", "/api/history/none.jsonl").first)
        assertEquals(404, request("DELETE", "/api/state").first)
    }

    @Test
    fun deletingTheActiveLogRotatesFirst() {
        // Deleting the file being written is expected to switch to a new log first, whose first
        // line is a log_rotated record naming the deleted file.
        val old = File(state.currentLogFilePath())
        val (code, body) = request("DELETE", "/api/history/${old.name}")
        assertEquals(200, code)
        assertEquals("""{"ok":true,"file":"${old.name}"}""", body)
        assertFalse(old.exists())
        val current = File(state.currentLogFilePath())
        assertNotEquals(old.name, current.name)
        val rotated = JSONObject(current.readLines().first())
        assertEquals("log_rotated", rotated.getString("kind"))
        assertEquals(old.name, rotated.getJSONObject("data").getString("previous_log"))
    }

    private fun get(path: String) = request("GET", path)

    private fun request(method: String, path: String): Pair<Int, String> {
        val conn = URL("http://127.0.0.1:$PORT$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        // HttpURLConnection throws from inputStream on 4xx and 5xx codes, so those bodies are read
        // from errorStream; that can be null when there is no body, hence the empty-string
        // fallback.
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return conn.responseCode to (stream?.bufferedReader()?.readText() ?: "")
    }

    private companion object {
        const val PORT = 18787
    }
}
