/*
 * Stand-in backend, tickets endpoints: the signed-in user's orders and their tickets (e-tickets with their
 * barcodes, mobile ID tickets with their seat barcodes once scanned), the mobile ID members linked to an
 * account (in its profile, with a fresh barcode at each read), refund requests, agreements to the events'
 * health rules, and taking back tickets sent or shared. Seeded with the orders of ann (one of each kind of
 * screen) and two accounts without orders: nia (with a mobile ID member) and ted.
 */
package com.belrelia.stub

import com.google.gson.JsonElement

class TicketsData {
    class Time(val date: Long?)
    class Venue(val title: String, val city: String?, val state: String?, val latitude: Double?, val longitude: Double?)
    class Event(
        val id: String, val title: String, val startDate: Time, val venue: Venue, val presentedBy: String? = null,
        val supporting: String? = null, val description: String? = null, val livestreamUrl: String? = null
    )
    class Recipient(val email: String, val firstName: String?, val lastName: String?, val transferActionId: String? = null)
    class Ticket(
        var id: String, val section: String?, val row: String?, val seat: String?, var status: String = "Available",
        var forwardedTo: Recipient? = null, var barcode: String? = null, val flashBarcode: String? = null,
        val lastScannedDate: Time = Time(null), val listingStartDate: Time = Time(null), val transferStartDate: Time = Time(null),
        val isGA: Boolean = false, val description: String? = null
    )
    class Refund(var status: String, val deadline: Time?)
    class Listing(val id: String, val ticketIds: List<String>, val pricePerTicket: Double)
    class Order(
        @Transient val owner: String, val id: String, val system: String, val event: Event, val tickets: List<Ticket>,
        val memberId: Long? = null, val mobileId: Long? = null, val refund: Refund? = null, var listings: List<Listing> = emptyList(),
        val ticketBack: String? = null, var covidAgreed: Boolean = false, val region: String = "US",
        val orderNumber: String = id.uppercase(), val orderDate: Time = Time(event.startDate.date?.minus(30 * 24 * HOUR)),
        val currencyCode: String = "USD", val minResalePrice: Double = 5.0, val maxResalePrice: Double = 500.0,
        @Transient val transferActionId: String? = null
    )
    class Member(val owner: String, val memberId: Long, val mobileId: Long, val firstName: String, val lastName: String, val hasBankAccount: Boolean, var covidAgreed: Boolean) {
        private var reads = 0

        /** The member as the profile shows it: its barcode changes at each read. */
        fun json() = mapOf("memberId" to memberId, "mobileId" to mobileId, "regionId" to "US", "firstName" to firstName, "lastName" to lastName,
            "barcode" to "MID-$mobileId-${++reads}", "hasBankAccount" to hasBankAccount, "covidAgreed" to covidAgreed)
    }

    val orders = mutableListOf<Order>()
    val members = mutableListOf<Member>()

    /** The agreements to health rules: (user, order id or member id, when). */
    val agreements = mutableListOf<Triple<String, String, Long>>()

    init {
        val now = System.currentTimeMillis()
        fun at(hours: Int) = Time(now + hours * HOUR)
        val arena = Venue("Belrelia Arena", "Springfield", "IL", 39.78, -89.65)
        members += Member("u1", 100, 5001, "Ann", "Lee", hasBankAccount = false, covidAgreed = true)
        members += Member("u6", 200, 5002, "Nia", "Ford", hasBankAccount = true, covidAgreed = true)
        orders += Order("u1", "o-e", "Veritix", Event("e1", "Spring Concert", at(72), arena, "Presented by <b>Belrelia Live</b>", "with The Openers",
            "<p>An evening of music.</p>"), listOf(
            Ticket("101", "A", "3", "12", barcode = "VTX-101"),
            Ticket("102", "A", "3", "13", "Shared", Recipient("bob@example.com", "Bob", "Lane", "tr-102"), "VTX-102"),
            Ticket("103", "A", "3", "14", barcode = "VTX-103", listingStartDate = at(48), transferStartDate = at(48))
        ), refund = Refund("Available", at(48)), ticketBack = "Doors open an hour before.\nSee the <a href=\"https://www.belrelia.example/rules\">house rules</a>.")
        orders += Order("u1", "o-m", "Flash", Event("e2", "Hockey Night", at(20), arena), listOf(
            Ticket("201", "112", "F", "1", flashBarcode = "SEAT-201", lastScannedDate = at(-1)),
            Ticket("202", "112", "F", "2")
        ), memberId = 100, mobileId = 5001, covidAgreed = true)
        orders += Order("u1", "o-x", "Flash", Event("e3", "Basketball Final", at(240), arena), listOf(
            Ticket("301", "210", "B", "5"), Ticket("302", "210", "B", "6"),
            Ticket("303", "305", "K", "1", "Listed"), Ticket("304", "306", "K", "2", "Listed")
        ), memberId = 100, mobileId = 5001, listings = listOf(Listing("l-1", listOf("303", "304"), 80.0)), covidAgreed = true)
        orders += Order("u1", "o-t", "Veritix", Event("e4", "Comedy Show", at(480), Venue("Little Theatre", "Springfield", "IL", null, null)), listOf(
            Ticket("401", null, null, null, "Transferred", Recipient("cara@example.com", "Cara", "Moss", "tr-401"), isGA = true, description = "Standing"),
            Ticket("402", null, null, null, barcode = "VTX-402", isGA = true, description = "Standing")
        ), covidAgreed = true)
        orders += Order("u1", "o-l", "Veritix", Event("e5", "Festival Stream", at(-8), Venue("", null, null, null, null),
            livestreamUrl = "https://stream.belrelia.example/festival"), listOf(Ticket("501", null, null, null, barcode = "VTX-501", isGA = true)), covidAgreed = true)
    }

    companion object {
        const val HOUR = 60 * 60 * 1000L
    }
}

internal fun StubBackend.ticketsRoutes() {
    auth.add(AuthData.User("u6", "Nia", "Ford", "nia@example.com", AuthData.PASSWORD))
    auth.add(AuthData.User("u7", "Ted", "Ames", "ted@example.com", AuthData.PASSWORD))
    auth.extras = { user -> tickets.members.filter { it.owner == user.id }.map { it.json() }.let { if (it.isEmpty()) emptyMap() else mapOf("linkedUsers" to it) } }
    route("GET", "users/{}/orders") {
        asOwner(params[0]) { backend.ok(mapOf("updated" to System.currentTimeMillis(), "orders" to tickets.orders.filter { it.owner == params[0] })) }
    }
    route("POST", "orders/{}/refund") {
        val order = tickets.orders.firstOrNull { it.id == params[0] } ?: return@route error(404, "not_found", "No order ${params[0]}")
        asOwner(order.owner) {
            val refund = order.refund
            when {
                refund?.status != "Available" -> error(400, "invalid", "No refund is offered for this order")
                (refund.deadline?.date ?: Long.MAX_VALUE) < System.currentTimeMillis() -> error(400, "invalid", "The refund deadline has passed")
                else -> {
                    refund.status = "Requested"
                    order.tickets.forEach { it.status = "Unavailable" }
                    backend.ok(order)
                }
            }
        }
    }
    route("POST", "users/{}/covid-agreements") {
        asOwner(params[0]) {
            val orderId = json?.get("orderId")?.takeUnless(JsonElement::isJsonNull)?.asString
            val memberId = json?.get("memberId")?.takeUnless(JsonElement::isJsonNull)?.asLong
            val timestamp = json?.get("timestamp")?.asLong ?: return@asOwner error(400, "invalid", "timestamp is required")
            when {
                (orderId == null) == (memberId == null) -> return@asOwner error(400, "invalid", "Give an order or a member")
                orderId != null -> tickets.orders.firstOrNull { it.id == orderId && it.owner == user }?.apply { covidAgreed = true }
                else -> tickets.members.firstOrNull { it.memberId == memberId && it.owner == user }?.apply { covidAgreed = true }
            } ?: return@asOwner error(404, "not_found", "Not an order or member of yours")
            tickets.agreements += Triple(user!!, orderId ?: memberId.toString(), timestamp)
            backend.ok()
        }
    }
    route("DELETE", "transfers/{}") {
        val sent = tickets.orders.flatMap { order -> order.tickets.filter { it.forwardedTo?.transferActionId == params[0] }.map { order to it } }
        if (sent.isEmpty()) return@route error(404, "not_found", "No sending ${params[0]}")
        asOwner(sent[0].first.owner) {
            sent.forEach { (_, ticket) ->
                ticket.status = "Available"
                ticket.forwardedTo = null
            }
            tickets.orders.removeAll { it.transferActionId == params[0] }
            backend.ok()
        }
    }
}
