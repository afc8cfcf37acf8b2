/*
 * Stand-in backend, core endpoints: artists and venues (Web), identity and location posts (Identity),
 * inbox notifications and push registrations (Notification).
 */
package com.belrelia.stub

import com.google.gson.JsonObject

class CoreData {
    val artists = mutableMapOf("42" to Artist("42", "The Lantern Choir"), "7" to Artist("7", "Static Orchard"))
    val venues = mutableMapOf("12" to Venue("12", "Harbor Hall", "Portland", "OR", 45.52, -122.68))

    /** Everything posted for an identity token, per token: the named links, identity records and location log. */
    val namedLinks = HashMap<String, MutableList<JsonObject>>()
    val identities = HashMap<String, JsonObject>()
    val locations = HashMap<String, MutableList<JsonObject>>()

    /** Inbox per owner, oldest first. */
    val notifications = HashMap<String, MutableList<Notification>>()

    /** Push registrations per (app id, identity token). */
    val pushRegistrations = HashMap<Pair<String, String>, JsonObject>()

    data class Artist(val id: String, val name: String)
    data class Venue(val id: String, val title: String, val city: String, val state: String, val latitude: Double, val longitude: Double)
    data class Notification(val id: String, val title: String, val body: String, var read: Boolean, val created: Long)

    fun addNotification(owner: String, title: String, body: String, created: Long): Notification {
        val inbox = notifications.getOrPut(owner) { mutableListOf() }
        return Notification("n${inbox.size + 1}", title, body, false, created).also { inbox += it }
    }
}

internal fun StubBackend.coreRoutes() {
    route("GET", "performers/{}") {
        core.artists[params[0]]?.let { backend.ok(it) } ?: error(404, "not_found", "No artist ${params[0]}")
    }
    route("GET", "venues/{}") {
        core.venues[params[0]]?.let { backend.ok(it) } ?: error(404, "not_found", "No venue ${params[0]}")
    }
    route("POST", "identity/named") { withIdentity { token, body -> core.namedLinks.getOrPut(token) { mutableListOf() } += body } }
    route("POST", "identity") { withIdentity { token, body -> core.identities[token] = body } }
    route("POST", "identity/location") { withIdentity { token, body -> core.locations.getOrPut(token) { mutableListOf() } += body } }
    route("PUT", "identity/{}/push/registration") {
        withIdentity { token, body ->
            if (body.get("pushToken")?.asString.isNullOrEmpty()) return@route error(400, "invalid", "pushToken is required")
            core.pushRegistrations[params[0] to token] = body
        }
    }

    route("GET", "users/{}/notifications/count") {
        asOwner(params[0]) {
            val unread = core.notifications[params[0]].orEmpty().count { !it.read }
            backend.ok(JsonObject().apply { addProperty("unreadCount", unread) })
        }
    }
    route("GET", "users/{}/notifications") {
        asOwner(params[0]) {
            val page = query["page"]?.toIntOrNull() ?: 1
            val rows = query["rows"]?.toIntOrNull() ?: 0
            if (page < 1 || rows < 1) return@asOwner error(400, "invalid", "page starts at 1 and rows must be positive")
            val newestFirst = core.notifications[params[0]].orEmpty().sortedByDescending { it.created }
            backend.ok(newestFirst.drop((page - 1) * rows).take(rows))
        }
    }
    route("GET", "users/{}/notifications/{}") { withNotification { backend.ok(it) } }
    route("PUT", "users/{}/notifications/{}/read") { withNotification { it.read = true; backend.ok() } }
    route("DELETE", "users/{}/notifications/{}") {
        withNotification { notification -> core.notifications[params[0]]?.remove(notification); backend.ok() }
    }
}

private val Call.core get() = backend.core

/** Identity calls carry the identity token in the query and a JSON object body. */
private inline fun Call.withIdentity(store: (String, JsonObject) -> Unit): Reply {
    val token = query["access_token"]
    if (token.isNullOrEmpty()) return error(401, "unauthorized", "access_token is required")
    val body = json ?: return error(400, "invalid", "The body must be a JSON object")
    store(token, body)
    return backend.ok()
}

private fun Call.withNotification(action: (CoreData.Notification) -> Reply): Reply = asOwner(params[0]) {
    core.notifications[params[0]]?.firstOrNull { it.id == params[1] }?.let(action)
        ?: error(404, "not_found", "No notification ${params[1]}")
}
