// Stand-in of the users API server: POST /{table} with {"app_id": ...} creates a row with a fresh
// unique id, keeps it in memory and answers it as JSON, as the app's RetrofitClient reads it.
package server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class UsersApiServer(port: Int) {
    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val tables = ConcurrentHashMap<String, MutableList<Map<String, String>>>()

    init {
        http.createContext("/") { exchange ->
            val table = exchange.requestURI.path.trim('/')
            val body = gson.fromJson(exchange.requestBody.reader().readText(), Map::class.java)
            val appId = body?.get("app_id") as? String
            val (status, answer) = if (exchange.requestMethod != "POST" || table.isEmpty() || appId == null) {
                400 to mapOf("error" to "POST /{table} with an app_id")
            } else {
                val row = mapOf("id" to UUID.randomUUID().toString(), "app_id" to appId)
                tables.getOrPut(table) { mutableListOf() }.add(row)
                201 to row
            }
            val bytes = gson.toJson(answer).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)
}
