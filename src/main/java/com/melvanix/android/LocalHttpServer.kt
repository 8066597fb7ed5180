/*
 * Serves a local web page and JSON API, routing GET and DELETE requests by path to bundled app
 * assets, to files in the history save directory, or to SkyPatrolState calls. Payloads from the
 * state object carry an "error" string that each route maps to an HTTP status. Every response
 * except the plain 404 is built as a fixed-length byte body with an explicit Cache-Control header.
 * Any exception thrown while routing is caught in serve and returned as JSON.
 */
package com.melvanix.android

import android.content.Context

import fi.iki.elonen.NanoHTTPD

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.Locale

import org.json.JSONObject

class LocalHttpServer(
    private val context: Context,
    private val state: SkyPatrolState,
    port: Int = 8787,
) : NanoHTTPD("127.0.0.1", port) {

    override fun serve(session: IHTTPSession): Response {
        // The query string is dropped before routing, so "/api/history?x=1" matches the exact
        // "/api/history" route.
        val uri = (session.uri ?: "/").substringBefore('?')
        return try {
            when (session.method) {
                Method.GET -> handleGet(uri)
                Method.DELETE -> handleDelete(uri)
                else -> notFound()
            }
        } catch (e: Exception) {
            // Any exception from routing, such as a missing index.html asset or a malformed
            // percent escape rejected by URLDecoder, becomes a 500 JSON body carrying the
            // exception message.
            jsonResponse(JSONObject().put("error", "server_error").put("message", e.message ?: "error"), Response.Status.INTERNAL_ERROR)
        }
    }

    private fun handleGet(uri: String): Response {
        if (uri == "/") return textResponse(assetText("web/index.html"), "text/html; charset=utf-8")
        if (uri.startsWith("/api/state")) return jsonResponse(state.snapshot())
        if (uri == "/api/history") return jsonResponse(state.historyIndex())
        if (uri.startsWith("/api/history/")) {
            val filename = uri.removePrefix("/api/history/")
            val payload = state.historyDetails(filename)
            val error = payload.optStringSafe("error")
            // An empty error field means success, "invalid_filename" maps to 400, and every other
            // error maps to 404.
            return jsonResponse(payload, when (error) {
                "" -> Response.Status.OK
                "invalid_filename" -> Response.Status.BAD_REQUEST
                else -> Response.Status.NOT_FOUND
            })
        }
        if (uri.startsWith("/history/")) {
            val filename = decodePathPart(uri.removePrefix("/history/"))
            val saveDir = state.historyIndex().optStringSafe("save_dir")
            // File(filename).name keeps only the last path segment, so "../x.txt" is looked up as
            // "x.txt" inside save_dir.
            val file = File(saveDir, File(filename).name)
            if (!file.exists() || !file.isFile) return notFound()
            return bytesResponse(file.readBytes(), "text/plain; charset=utf-8", cacheControl = "no-store")
        }
        if (uri.startsWith("/assets/")) {
            // Strips one extra leading slash, so "/assets//app.js" still resolves to
            // "web/assets/app.js".
            val asset = "web/assets/" + uri.removePrefix("/assets/").removePrefix("/")
            val bytes = assetBytes(asset) ?: return notFound()
            // Bundled assets may be cached publicly for one hour, unlike API and history
            // responses, which use no-store.
            return bytesResponse(bytes, guessMime(asset), cacheControl = "public, max-age=3600")
        }
        return notFound()
    }

    private fun handleDelete(uri: String): Response {
        if (!uri.startsWith("/api/history/")) return notFound()
        val filename = uri.removePrefix("/api/history/")
        val payload = state.deleteHistory(filename)
        // Unlike the GET detail route, "active_log" maps to 409 here and any unrecognised error
        // maps to 500 rather than 404.
        val status = when (payload.optStringSafe("error")) {
            "" -> Response.Status.OK
            "invalid_filename" -> Response.Status.BAD_REQUEST
            "not_found" -> Response.Status.NOT_FOUND
            "active_log" -> Response.Status.CONFLICT
            else -> Response.Status.INTERNAL_ERROR
        }
        return jsonResponse(payload, status)
    }

    private fun jsonResponse(obj: JSONObject, status: Response.Status = Response.Status.OK): Response {
        val bytes = obj.toString().toByteArray(StandardCharsets.UTF_8)
        return bytesResponse(bytes, "application/json; charset=utf-8", status = status, cacheControl = "no-store")
    }

    private fun textResponse(text: String, mime: String): Response = bytesResponse(text.toByteArray(StandardCharsets.UTF_8), mime, cacheControl = "no-store")

    private fun bytesResponse(bytes: ByteArray, mime: String, status: Response.Status = Response.Status.OK, cacheControl: String = "no-store"): Response {
        return newFixedLengthResponse(status, mime, ByteArrayInputStream(bytes), bytes.size.toLong()).apply {
            addHeader("Cache-Control", cacheControl)
        }
    }

    /**
     * Built without bytesResponse, so 404 responses carry no Cache-Control header.
     */
    private fun notFound(): Response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain; charset=utf-8", "Not found")

    private fun assetText(path: String): String = context.assets.open(path).bufferedReader(Charsets.UTF_8).use(BufferedReader::readText)

    /**
     * Any failure opening or reading the asset yields null, which handleGet turns into a 404.
     */
    private fun assetBytes(path: String): ByteArray? = try {
        context.assets.open(path).use { it.readBytes() }
    } catch (_: Exception) {
        null
    }

    /**
     * Matches on the lowercased extension, so "LOGO.PNG" gives image/png; unknown extensions fall
     * back to application/octet-stream.
     */
    private fun guessMime(path: String): String = when {
        path.lowercase(Locale.ROOT).endsWith(".png") -> "image/png"
        path.lowercase(Locale.ROOT).endsWith(".jpg") || path.lowercase(Locale.ROOT).endsWith(".jpeg") -> "image/jpeg"
        path.lowercase(Locale.ROOT).endsWith(".svg") -> "image/svg+xml"
        path.lowercase(Locale.ROOT).endsWith(".css") -> "text/css; charset=utf-8"
        path.lowercase(Locale.ROOT).endsWith(".js") -> "application/javascript; charset=utf-8"
        path.lowercase(Locale.ROOT).endsWith(".json") -> "application/json; charset=utf-8"
        path.lowercase(Locale.ROOT).endsWith(".woff2") -> "font/woff2"
        else -> "application/octet-stream"
    }
}
