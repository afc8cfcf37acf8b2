/*
 * Stand-in for the backends the SDK and its modules talk to: one small in-memory HTTP server on
 * 127.0.0.1 (a free port). It keeps its data while it runs and applies the rules of each endpoint;
 * the endpoints of each area are registered by that area's *Routes.kt file.
 */
package com.belrelia.stub

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors

class StubBackend : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val routes = mutableListOf<Route>()
    private val sessions = HashMap<String, String>()
    val gson = Gson()
    val core = CoreData()
    val live = LiveStore()
    val auth = AuthData()
    val tickets = TicketsData()
    val account = AccountData()
    val selling = SellingData()

    /** The base URL of every backend this server stands in for. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        coreRoutes()
        liveRoutes()
        authRoutes()
        ticketsRoutes()
        accountRoutes()
        sellingRoutes()
        server.createContext("/") { exchange -> exchange.use { respond(it, dispatch(it)) } }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    override fun close() = server.stop(0)

    /** Starts a session for the user and returns its bearer token (what a sign-in hands out). */
    @Synchronized
    fun issueToken(userId: String): String = UUID.randomUUID().toString().also { sessions[it] = userId }

    @Synchronized
    fun userOf(token: String?): String? = token?.let { sessions[it] }

    /** Registers [handler] for [method] on [path]; `{}` stands for one path segment. First match wins. */
    fun route(method: String, path: String, handler: Call.() -> Reply) {
        routes += Route(method, path.split('/'), handler)
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val segments = exchange.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (name, value) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val route = routes.firstOrNull { it.method == exchange.requestMethod && it.matches(segments) }
            ?: return error(404, "not_found", "No endpoint ${exchange.requestMethod} ${exchange.requestURI.path}")
        val params = route.segments.indices.filter { route.segments[it] == "{}" }.map { segments[it] }
        val call = Call(this, params, query, exchange.requestHeaders.getFirst("Authorization"), exchange.requestHeaders, body)
        return synchronized(this) { route.handler(call) }
    }

    private fun respond(exchange: HttpExchange, reply: Reply) {
        val bytes = reply.bytes
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    private class Route(val method: String, val segments: List<String>, val handler: Call.() -> Reply) {
        fun matches(path: List<String>) =
            path.size == segments.size && segments.zip(path).all { (pattern, part) -> pattern == "{}" || pattern == part }
    }
}

class Call(
    val backend: StubBackend,
    val params: List<String>,
    val query: Map<String, String>,
    authorization: String?,
    val headers: Map<String, List<String>>,
    val body: String
) {
    /** The user whose bearer token came with the call, or null. */
    val user: String? = backend.userOf(authorization?.removePrefix("Bearer "))

    /** The body as a JSON object, or null when it is not one. */
    val json: JsonObject? by lazy { runCatching { JsonParser.parseString(body) as? JsonObject }.getOrNull() }

    fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()

    /** Runs [action] when the call carries the bearer token of [owner]: 401 without a known token, 403 for another user. */
    fun asOwner(owner: String, action: () -> Reply): Reply = when (user) {
        null -> error(401, "unauthorized", "Sign in first")
        owner -> action()
        else -> error(403, "forbidden", "Not your data")
    }
}

class Reply(val status: Int, val body: String = "", val contentType: String = "application/json; charset=utf-8", val bytes: ByteArray = body.toByteArray(Charsets.UTF_8))

fun StubBackend.ok(value: Any? = null): Reply =
    Reply(200, if (value == null) "" else if (value is JsonElement) value.toString() else gson.toJson(value))

fun error(status: Int, code: String, message: String): Reply =
    Reply(status, JsonObject().apply { addProperty("error", code); addProperty("message", message) }.toString())
