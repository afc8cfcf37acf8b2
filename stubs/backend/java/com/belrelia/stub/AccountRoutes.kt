/*
 * Stand-in backend, endpoints of the account screens: the account's zip code, linking and unlinking a
 * Facebook user (the one the Facebook sign-in stand-in answers as), and the sales balances of the mobile ID
 * members that can be paid out, with their bank accounts and the payouts to them. Seeded with the balance
 * of nia's member and an account, ola, with two such members (one in the UK).
 */
package com.belrelia.stub

class AccountData {
    class BankAccount(val settlementMethodId: Long, val type: String, val lastDigits: String, @Transient val state: String)
    class Balance(var balance: Double, val bankAccounts: MutableList<BankAccount> = mutableListOf())
    class Member(val owner: String, val memberId: Long, val regionId: String, val firstName: String, val lastName: String, val email: String) {
        private var reads = 0

        fun json() = mapOf("memberId" to memberId, "mobileId" to memberId + 5000, "regionId" to regionId, "email" to email,
            "firstName" to firstName, "lastName" to lastName, "barcode" to "MID-$memberId-${++reads}", "hasBankAccount" to true, "covidAgreed" to true)
    }

    val zipCodes = HashMap<String, String>()
    val members = mutableListOf(Member("u8", 300, "US", "Ola", "Berg", "ola@example.com"), Member("u8", 301, "UK", "Ola", "Berg", "ola.uk@example.com"))

    /** The balance of each member, by member id. */
    val balances = hashMapOf(200L to Balance(250.0, mutableListOf(BankAccount(9001, "Checking", "6789", "NY"))), 300L to Balance(120.5), 301L to Balance(80.0))

    /** The payouts: member id, settlement method id, amount. */
    val payouts = mutableListOf<Triple<Long, Long, Double>>()
    var nextId = 9002L

    companion object {
        val STATES = setOf("AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "DC", "FL", "GA", "HI", "ID", "IL", "IN", "IA", "KS", "KY", "LA", "ME",
            "MD", "MA", "MI", "MN", "MS", "MO", "MT", "NE", "NV", "NH", "NJ", "NM", "NY", "NC", "ND", "OH", "OK", "OR", "PA", "RI", "SC", "SD", "TN",
            "TX", "UT", "VT", "VA", "WA", "WV", "WI", "WY")
    }
}

internal fun StubBackend.accountRoutes() {
    auth.add(AuthData.User("u8", "Ola", "Berg", "ola@example.com", AuthData.PASSWORD))
    val others = auth.extras
    auth.extras = { user ->
        val profile = others(user)
        // A member without an e-mail of its own has the account's.
        val linked = (profile["linkedUsers"] as? List<*>).orEmpty().map { mapOf("email" to user.email) + (it as Map<*, *>).mapKeys { "${it.key}" } } +
            account.members.filter { it.owner == user.id }.map { it.json() }
        profile + mapOf("zipCode" to account.zipCodes[user.id], "facebookConnected" to (facebookUser(user.id) != null)) +
            (if (linked.isEmpty()) emptyMap() else mapOf("linkedUsers" to linked))
    }
    route("PUT", "users/{}/profile") {
        withAccount { user ->
            val zipCode = json?.get("zipCode")?.asString.orEmpty()
            if (!zipCode.matches(Regex("\\d{5}"))) return@withAccount error(400, "invalid", "A zip code has 5 digits")
            account.zipCodes[user.id] = zipCode
            backend.ok(user.profile())
        }
    }
    route("PUT", "users/{}/facebook") {
        withAccount { user ->
            val facebookUser = json?.get("userId")?.asString.orEmpty()
            val key = "FACEBOOK:$facebookUser"
            when {
                facebookUser.isEmpty() -> error(400, "invalid", "userId is required")
                auth.socialLinks[key].let { it != null && it != user.id } -> error(409, "invalid", "This Facebook user has another account")
                else -> {
                    facebookUser(user.id)?.let { auth.socialLinks.remove(it) }
                    auth.socialLinks[key] = user.id
                    backend.ok(user.profile())
                }
            }
        }
    }
    route("DELETE", "users/{}/facebook") {
        withAccount { user ->
            if (user.password == null) return@withAccount error(409, "invalid", "Create a password first: it is the only way into this account")
            facebookUser(user.id)?.let { auth.socialLinks.remove(it) }
            backend.ok(user.profile())
        }
    }
    route("GET", "flash-users/{}/balance") { withBalance { _, balance -> backend.ok(balance) } }
    route("POST", "flash-users/{}/bank-accounts") {
        withBalance { _, balance ->
            val field = { name: String -> json?.get(name)?.takeUnless { it.isJsonNull }?.asString.orEmpty() }
            val accountNumber = field("accountNumber")
            when {
                field("type") !in setOf("Checking", "Savings") -> error(400, "invalid", "Choose the type of the account")
                !field("routingNumber").matches(Regex("\\d{9}")) -> error(400, "invalid", "A routing number has 9 digits")
                !accountNumber.matches(Regex("\\d{4,17}")) -> error(400, "invalid", "An account number has 4 to 17 digits")
                field("state") !in AccountData.STATES -> error(400, "invalid", "Choose a US state")
                listOf("firstName", "lastName", "address1", "city").any { field(it).isBlank() } -> error(400, "invalid", "Fill in the name and address")
                !field("zipCode").matches(Regex("\\d{5}")) -> error(400, "invalid", "A zip code has 5 digits")
                else -> AccountData.BankAccount(account.nextId++, field("type"), accountNumber.takeLast(4), field("state"))
                    .also { balance.bankAccounts += it }.let { backend.ok(it) }
            }
        }
    }
    route("DELETE", "flash-users/{}/bank-accounts/{}") {
        withBalance { _, balance ->
            if (!balance.bankAccounts.removeIf { it.settlementMethodId.toString() == params[1] }) error(404, "not_found", "No bank account ${params[1]}")
            else backend.ok()
        }
    }
    route("POST", "flash-users/{}/balance/transfers") {
        withBalance { member, balance ->
            val amount = json?.get("amount")?.asDouble ?: 0.0
            val to = json?.get("settlementMethodId")?.asLong
            when {
                amount <= 0 || amount > balance.balance + 1e-9 -> error(400, "invalid", "The amount must be more than 0 and at most the balance")
                balance.bankAccounts.none { it.settlementMethodId == to } -> error(400, "invalid", "Not a bank account of this member")
                else -> {
                    balance.balance -= amount
                    account.payouts += Triple(member, to!!, amount)
                    backend.ok(balance)
                }
            }
        }
    }
}

private fun StubBackend.facebookUser(userId: String) = auth.socialLinks.entries.firstOrNull { it.key.startsWith("FACEBOOK:") && it.value == userId }?.key

private fun Call.withAccount(action: (AuthData.User) -> Reply): Reply = asOwner(params[0]) {
    backend.auth.users[params[0]]?.let(action) ?: error(404, "not_found", "No user ${params[0]}")
}

/** Runs [action] on the member of the path and its balance, for the member's account only. */
private fun Call.withBalance(action: (Long, AccountData.Balance) -> Reply): Reply {
    val memberId = params[0].toLongOrNull()
    val owner = backend.tickets.members.firstOrNull { it.memberId == memberId }?.owner ?: backend.account.members.firstOrNull { it.memberId == memberId }?.owner
    val balance = backend.account.balances[memberId]
    return if (owner == null || balance == null) error(404, "not_found", "No balance of member ${params[0]}") else asOwner(owner) { action(memberId!!, balance) }
}
