/*
 * Stand-in backend, selling and sending endpoints: making digital the e-tickets that are not yet, the user's
 * payment cards (a payment service, kept plain: it checks the number's check digit, the expiry, the security
 * code and the address's state, and keeps only the card's type and last digits), the countries of card
 * addresses, listings (their fees and taxes worked out, made and retracted), sending tickets (shared e-tickets
 * stay the sender's; an account with the recipient's e-mail gets the tickets in an order of its own) with the
 * recent contacts it leaves, and the charities page, from which an order's refund is donated. Seeded with a card
 * of ann, the people her tickets went to as her recent contacts, and ivy, whose UK order has an e-ticket that
 * is not digital yet.
 */
package com.belrelia.stub

import com.belrelia.stub.TicketsData.Companion.HOUR
import java.time.YearMonth

class SellingData {
    class Card(@Transient val owner: String, val id: String, val type: String, val lastDigits: String, val expirationMonth: Int, val expirationYear: Int)
    class State(val code: String, val name: String)
    class Country(val code: String, val name: String, val states: List<State>) {
        val hasSubDivisions = states.isNotEmpty()
    }
    class Charity(val id: String, val name: String, val msg: String, val url: String)

    /** What a listing's seller chose beyond its price. */
    class Terms(val created: Long?, val expires: Long, val message: String?)
    class Contact(@Transient val owner: String, val firstName: String?, val lastName: String?, val emailAddress: String)

    val cards = mutableListOf(Card("u1", "c-1", "Visa", "4242", 12, 2030))
    val countries = listOf(
        Country("US", "United States", listOf(State("CA", "California"), State("IL", "Illinois"), State("NY", "New York"))),
        Country("GB", "United Kingdom", emptyList()),
        Country("SE", "Sweden", emptyList())
    )
    val charities = listOf(
        Charity("ch-1", "Springfield Food Bank", "It feeds families in Springfield.", "https://www.belrelia.example/charities/food-bank"),
        Charity("ch-2", "Music for Schools", "It buys instruments for schools.", "https://www.belrelia.example/charities/music")
    )
    val terms = HashMap<String, Terms>()
    val contacts = mutableListOf<Contact>()

    /** The refunds donated: (order id, charity id). */
    val donations = mutableListOf<Pair<String, String>>()
    private var last = 900

    /** A new id: numbers follow the seeded tickets' ones. */
    fun nextId(prefix: String = "") = prefix + ++last
}

internal fun StubBackend.sellingRoutes() {
    auth.add(AuthData.User("u9", "Ivy", "Park", "ivy@example.com", AuthData.PASSWORD))
    tickets.orders += TicketsData.Order("u9", "o-c", "Veritix", TicketsData.Event("e6", "Jazz Night", TicketsData.Time(System.currentTimeMillis() + 720 * HOUR),
        TicketsData.Venue("Belrelia Hall", "London", null, null, null)), listOf(
        TicketsData.Ticket("601", "B", "7", "1", barcode = "VTX-601"),
        TicketsData.Ticket("602", "B", "7", "2"),
        TicketsData.Ticket("603", "B", "7", "3", barcode = "VTX-603")
    ), covidAgreed = true, region = "UK", currencyCode = "GBP")
    tickets.orders.forEach { order ->
        order.tickets.mapNotNull { it.forwardedTo }.forEach { selling.contacts += SellingData.Contact(order.owner, it.firstName, it.lastName, it.email) }
    }

    fun Call.order(action: (TicketsData.Order) -> Reply): Reply {
        val order = tickets.orders.firstOrNull { it.id == params[0] } ?: return error(404, "not_found", "No order ${params[0]}")
        return asOwner(order.owner) { action(order) }
    }

    /** The tickets of [order] that the call names, or null unless it names some, all in the order and all the user's to use. */
    fun Call.available(order: TicketsData.Order): List<TicketsData.Ticket>? {
        val ids = json?.getAsJsonArray("ticketIds")?.map { it.asString }.orEmpty()
        return order.tickets.filter { it.id in ids }.takeIf { chosen -> ids.isNotEmpty() && chosen.size == ids.size && chosen.all { it.status == "Available" } }
    }

    fun Call.text(name: String) = json?.get(name)?.takeUnless { it.isJsonNull }?.asString

    /** A listing as the app reads it: the sale of [ids] at [price], less a 10% fee and, outside the UK, the taxes. */
    fun offer(order: TicketsData.Order, id: String?, ids: List<String>, price: Double, terms: SellingData.Terms?): Map<String, Any?> {
        fun cents(amount: Double) = Math.round(amount * 100) / 100.0
        val subtotal = price * ids.size
        val fee = cents(subtotal * 0.1)
        val taxOnFee = if (order.region == "UK") 0.0 else cents(fee * 0.08)
        val admissionTax = if (order.region == "UK") 0.0 else cents(subtotal * 0.05)
        return mapOf("id" to id, "ticketIds" to ids, "pricePerTicket" to price, "created" to TicketsData.Time(terms?.created),
            "expires" to TicketsData.Time(terms?.expires ?: order.event.startDate.date), "purchasePrice" to subtotal, "connectionFee" to fee,
            "taxOnFee" to taxOnFee, "admissionTax" to admissionTax, "totalPrice" to cents(subtotal - fee - taxOnFee - admissionTax), "notes" to terms?.message)
    }

    route("POST", "orders/{}/conversion") {
        order { order ->
            val ids = json?.getAsJsonArray("ticketIds")?.map { it.asString }.orEmpty()
            val chosen = order.tickets.filter { it.id in ids }
            if (chosen.size != ids.size) return@order error(400, "invalid", "Not tickets of this order")
            chosen.filter { it.barcode == null }.forEach {
                it.id = selling.nextId()
                it.barcode = "VTX-${it.id}"
            }
            backend.ok(mapOf("status" to "Converted", "convertedTicketsIds" to chosen.map { it.id }))
        }
    }
    route("GET", "users/{}/cards") { asOwner(params[0]) { backend.ok(selling.cards.filter { it.owner == user }) } }
    route("POST", "users/{}/cards") {
        asOwner(params[0]) {
            val number = text("number").orEmpty()
            val month = text("expirationMonth")?.toIntOrNull() ?: 0
            val year = text("expirationYear")?.toIntOrNull() ?: 0
            val country = selling.countries.firstOrNull { it.code == text("countryCode") }
            val checkDigit = number.reversed().mapIndexed { i, c -> (c - '0') * (i % 2 + 1) }.sumOf { it / 10 + it % 10 } % 10 == 0
            when {
                !number.matches(Regex("\\d{15,16}")) || !checkDigit -> error(400, "invalid", "The card number is not valid.")
                month !in 1..12 || YearMonth.of(year, month) < YearMonth.now() -> error(400, "invalid", "The card has expired.")
                !text("securityCode").orEmpty().matches(Regex("\\d{3,4}")) -> error(400, "invalid", "The security code is not valid.")
                country == null -> error(400, "invalid", "Choose the country of the card's address.")
                country.hasSubDivisions && country.states.none { it.code == text("stateCode") } -> error(400, "invalid", "Choose the state of the card's address.")
                else -> {
                    val type = when {
                        number.startsWith("4") -> "Visa"
                        number.startsWith("34") || number.startsWith("37") -> "Amex"
                        number[0] in "25" -> "MasterCard"
                        number.startsWith("6") -> "Discover"
                        else -> "Unknown"
                    }
                    backend.ok(SellingData.Card(user!!, selling.nextId("c-"), type, number.takeLast(4), month, year).also { selling.cards += it })
                }
            }
        }
    }
    route("GET", "countries") { backend.ok(selling.countries) }
    route("POST", "orders/{}/listings") {
        order { order ->
            val chosen = available(order)
            val price = json?.get("pricePerTicket")?.asDouble ?: 0.0
            val cardId = text("cardId")
            val preview = json?.get("preview")?.asBoolean != false
            when {
                chosen == null -> error(400, "invalid", "These tickets cannot be listed.")
                price < order.minResalePrice || price > order.maxResalePrice ->
                    error(400, "invalid", "The price must be from ${order.minResalePrice} to ${order.maxResalePrice}.")
                text("splitType") == "OnlyEven" && chosen.size % 2 == 1 -> error(400, "invalid", "Tickets sold in pairs must be an even number.")
                cardId != null && selling.cards.none { it.id == cardId && it.owner == user } -> error(404, "not_found", "No card $cardId")
                cardId == null && !preview && order.region == "US" -> error(400, "invalid", "Choose the card that pays the fees.")
                else -> {
                    val now = System.currentTimeMillis()
                    val start = order.event.startDate.date ?: now
                    val expires = when (text("expirationType")) {
                        "OneDayBeforeEvent" -> start - 24 * HOUR
                        "OneDayFromNow" -> now + 24 * HOUR
                        "OneHourAfterEventStart" -> start + HOUR
                        "OneHourBeforeEvent" -> start - HOUR
                        "OneWeekFromNow" -> now + 7 * 24 * HOUR
                        else -> start
                    }
                    val terms = SellingData.Terms(now.takeUnless { preview }, expires, text("message"))
                    val ids = chosen.map { it.id }
                    val id = if (preview) null else selling.nextId("l-").also { id ->
                        selling.terms[id] = terms
                        order.listings += TicketsData.Listing(id, ids, price)
                        chosen.forEach { it.status = "Listed" }
                    }
                    backend.ok(offer(order, id, ids, price, terms))
                }
            }
        }
    }

    fun Call.listing(action: (TicketsData.Order, TicketsData.Listing) -> Reply): Reply {
        val order = tickets.orders.firstOrNull { order -> order.listings.any { it.id == params[0] } } ?: return error(404, "not_found", "No listing ${params[0]}")
        return asOwner(order.owner) { action(order, order.listings.first { it.id == params[0] }) }
    }
    route("GET", "listings/{}") { listing { order, it -> backend.ok(offer(order, it.id, it.ticketIds, it.pricePerTicket, selling.terms[it.id])) } }
    route("DELETE", "listings/{}") {
        listing { order, listing ->
            order.listings -= listing
            selling.terms -= listing.id
            order.tickets.filter { it.id in listing.ticketIds }.forEach { it.status = "Available" }
            backend.ok()
        }
    }
    route("POST", "orders/{}/transfers") {
        order { order ->
            val chosen = available(order)
            val email = json?.getAsJsonObject("recipient")?.get("email")?.asString.orEmpty()
            when {
                chosen == null -> error(400, "invalid", "These tickets cannot be sent.")
                !email.contains('@') -> error(400, "invalid", "Not an e-mail address")
                email.equals(auth.users[user]?.email, ignoreCase = true) -> error(400, "invalid", "You cannot send tickets to yourself.")
                else -> {
                    val id = selling.nextId("tr-")
                    val recipient = json!!.getAsJsonObject("recipient")
                    val contact = SellingData.Contact(user!!, recipient.get("firstName")?.asString, recipient.get("lastName")?.asString, email)
                    chosen.forEach {
                        it.status = if (text("kind") == "share") "Shared" else "Transferred"
                        it.forwardedTo = TicketsData.Recipient(email, contact.firstName, contact.lastName, id)
                    }
                    auth.byEmail(email)?.let { account ->
                        tickets.orders += TicketsData.Order(account.id, "o-$id", order.system, order.event,
                            chosen.map { TicketsData.Ticket(it.id, it.section, it.row, it.seat, barcode = it.barcode, isGA = it.isGA, description = it.description) },
                            region = order.region, currencyCode = order.currencyCode, transferActionId = id)
                    }
                    selling.contacts.removeAll { it.owner == user && it.emailAddress.equals(email, ignoreCase = true) }
                    selling.contacts.add(0, contact)
                    backend.ok(mapOf("transferActionId" to id))
                }
            }
        }
    }
    route("GET", "users/{}/recent-contacts") { asOwner(params[0]) { backend.ok(selling.contacts.filter { it.owner == user }) } }
    route("GET", "donations") {
        Reply(200, "<html><body><h1>Donate your refund</h1>" + selling.charities.joinToString("") {
            "<p><button onclick='Android.setSelectedCharity(JSON.stringify(${backend.gson.toJson(it)}))'>${it.name}</button></p>"
        } + "</body></html>", "text/html; charset=utf-8")
    }
    route("POST", "orders/{}/donations") {
        order { order ->
            val charity = selling.charities.firstOrNull { it.id == text("charityId") } ?: return@order error(404, "not_found", "No such charity")
            val refund = order.refund
            when {
                refund?.status != "Available" -> error(400, "invalid", "No refund is offered for this order")
                (refund.deadline?.date ?: Long.MAX_VALUE) < System.currentTimeMillis() -> error(400, "invalid", "The refund deadline has passed")
                else -> {
                    refund.status = "Donated"
                    order.tickets.forEach { it.status = "Unavailable" }
                    selling.donations += order.id to charity.id
                    backend.ok()
                }
            }
        }
    }
}
