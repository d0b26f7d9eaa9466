// Stand-in for Google Drive: a small HTTP server on localhost that serves the files of a folder as
// Drive v3 does, for the requests that DriveRepository sends. A file's id is its name.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class DriveServer(private val folder: File) {
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)

    /** The root URL to give DriveRepository.ROOT_URL_PROPERTY. */
    val rootUrl get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/drive/v3/files") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val params = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val id = exchange.requestURI.path.removePrefix("/drive/v3/files").removePrefix("/")
        val file = File(folder, id)
        when {
            // Any Bearer token is accepted without a check. Drive rejects tokens it did not issue.
            exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true ->
                send(exchange, 401, error(401, "Login Required"))
            // All matches come back in one response with no nextPageToken, whereas Drive splits
            // long lists into pages.
            id.isEmpty() -> list(params["q"].orEmpty())?.let { files ->
                send(exchange, 200, Gson().toJson(mapOf("files" to files.map { mapOf("id" to it.name, "name" to it.name) })))
            } ?: send(exchange, 400, error(400, "Invalid Value"))
            '/' in id || !file.isFile -> send(exchange, 404, error(404, "File not found: $id"))
            params["alt"] == "media" -> send(exchange, 200, file.readBytes(), "application/octet-stream")
            else -> send(exchange, 200, Gson().toJson(mapOf("id" to id, "name" to id)))
        }
    }

    /** The folder's files that match every term of q, or null for a term or a joint it does not know. */
    private fun list(q: String): List<File>? {
        // Only name terms (= or contains) and trashed = false, joined by "and", are understood.
        // Other queries that Drive accepts, such as ones with "or" or "not", get a 400 here.
        if (TERM.replace(q, "").split(" and ").any { it.isNotBlank() }) return null
        return TERM.findAll(q).fold(folder.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }) { matching, term ->
            val (field, op, value) = term.destructured
            val text = value.removeSurrounding("'").replace(Regex("""\\(.)"""), "$1")
            when {
                field == "trashed" && value == "false" -> matching
                field == "name" && op == "contains" -> matching.filter { text in it.name }
                field == "name" -> matching.filter { it.name == text }
                else -> return null
            }
        }
    }

    private fun error(code: Int, message: String) = Gson().toJson(mapOf("error" to mapOf("code" to code, "message" to message)))

    private fun send(exchange: HttpExchange, code: Int, body: String) = send(exchange, code, body.toByteArray(), "application/json")

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private companion object {
        val TERM = Regex("""(\w+) (contains|=) ('(?:[^'\\]|\\.)*'|\w+)""")
    }
}
