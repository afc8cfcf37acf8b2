/*
 * Stand-in backend, account endpoints: sign-in (a sign-in service, kept plain: it keeps each account's
 * password and refuses a wrong one, and blocks an e-mail after three wrong passwords in a row), sign-in with
 * an outside service (any token is taken; a new account has the name of the service's user, where known), sign-up, password reset, the account, its password and marketing
 * consent, verification e-mails and their links, and the legal pages (with the events' health rules) of
 * each region. Sent e-mails go to an outbox.
 */
package com.belrelia.stub

import com.google.gson.JsonObject
import java.util.UUID

class AuthData {
    val users = LinkedHashMap<String, User>()

    /** The accounts linked to an outside service's user, by "PROVIDER:user". */
    val socialLinks = hashMapOf("FACEBOOK:fb-1001" to "u1")

    /** The names of the outside services' users that the sign-in stand-ins answer as, by "PROVIDER:user". */
    val socialNames = mapOf("FACEBOOK:fb-1001" to ("Ann" to "Lee"), "BLIZZARD:blizzard-player-1" to ("Bo" to "Quill"),
        "APPLE:apple-user-1" to ("Ada" to "Moss"))

    /** What other areas add to each account's profile, whenever the account was added. */
    var extras: (User) -> Map<String, Any?> = { emptyMap() }
    val outbox = mutableListOf<Mail>()
    val verifyCodes = HashMap<String, String>()
    val failedSignIns = HashMap<String, Int>()

    class User(
        val id: String, var firstName: String?, var lastName: String?, val email: String?, var password: String?,
        var emailVerified: Boolean = true, var migrated: Boolean = false, var passwordExpired: Boolean = false,
        var marketingConsent: Boolean? = true, var consentPolicy: String? = null
    ) {
        /** What other areas add to the account's profile (set by [AuthData.add]). */
        var extras: () -> Map<String, Any?> = { emptyMap() }

        /** What the account has to do after signing in, in the order the app asks for it. */
        val requirements: List<String>
            get() = listOfNotNull(
                "UpdatePassword".takeIf { passwordExpired },
                "Migration".takeIf { migrated && !emailVerified },
                "VerifyEmail".takeIf { !migrated && !emailVerified },
                "MarketingConsent".takeIf { marketingConsent == null }
            )

        fun profile() = mapOf("id" to id, "firstName" to firstName, "lastName" to lastName, "email" to email,
            "isNative" to (password != null), "emailVerified" to emailVerified, "marketingConsent" to marketingConsent) + extras()
    }

    class Mail(val to: String, val subject: String, val link: String?)

    init {
        add(User("u1", "Ann", "Lee", "ann@example.com", PASSWORD))
        add(User("u2", "Pat", "Cole", "pat@example.com", PASSWORD, passwordExpired = true))
        add(User("u3", "Uma", "Ray", "uma@example.com", PASSWORD, emailVerified = false))
        add(User("u4", "Max", "Dunn", "max@example.com", PASSWORD, emailVerified = false, migrated = true))
        add(User("u5", "Gus", "Hart", "gus@example.com", PASSWORD, marketingConsent = null))
    }

    fun add(user: User) {
        users[user.id] = user
        user.extras = { extras(user) }
    }

    fun byEmail(email: String?) = users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    companion object {
        const val PASSWORD = "Secret123"

        /** The server's password rules: an uppercase and a lowercase letter, a digit, at least 8 characters. */
        fun strong(password: String) = password.length >= 8 && password.any { it.isUpperCase() } &&
            password.any { it.isLowerCase() } && password.any { it.isDigit() }
    }
}

internal fun StubBackend.authRoutes() {
    route("POST", "auth/signin") {
        val email = json?.get("email")?.asString.orEmpty().lowercase()
        val user = auth.byEmail(email)
        when {
            (auth.failedSignIns[email] ?: 0) >= 3 -> error(403, "distil_blocked", "Too many attempts")
            user == null || user.password != json?.get("password")?.asString -> {
                auth.failedSignIns[email] = (auth.failedSignIns[email] ?: 0) + 1
                error(401, "invalid_credentials", "The e-mail or password is incorrect.")
            }
            else -> {
                auth.failedSignIns.remove(email)
                session(user)
            }
        }
    }
    route("POST", "auth/signin/social") {
        val token = json?.get("token")?.asString.orEmpty()
        if (token.isEmpty()) return@route error(401, "invalid_credentials", "No token")
        val key = json!!.get("provider").asString + ":" + (json!!.get("userId")?.asString ?: token)
        val id = auth.socialLinks.getOrPut(key) {
            val name = auth.socialNames[key]
            AuthData.User("u${auth.users.size + 1}", name?.first, name?.second, null, null, marketingConsent = null).also { auth.add(it) }.id
        }
        session(auth.users.getValue(id))
    }
    route("POST", "auth/signup") {
        val body = json ?: return@route error(400, "invalid", "The body must be a JSON object")
        val email = body.get("email")?.asString.orEmpty()
        val password = body.get("password")?.asString.orEmpty()
        when {
            auth.byEmail(email) != null -> error(409, "invalid_credentials", "An account with this e-mail exists")
            !email.contains('@') -> error(400, "invalid", "Not an e-mail address")
            !AuthData.strong(password) -> error(400, "invalid", "The password is too weak")
            else -> AuthData.User("u${auth.users.size + 1}", body.get("firstName")?.asString, body.get("lastName")?.asString,
                email, password, emailVerified = false, marketingConsent = body.get("marketingConsent")?.asBoolean ?: false)
                .also { auth.add(it) }.let { session(it) }
        }
    }
    route("POST", "auth/password/reset") {
        auth.byEmail(json?.get("email")?.asString)?.let { auth.outbox += AuthData.Mail(it.email!!, "Reset your password", null) }
        backend.ok()
    }
    route("GET", "users/{}") { withUser { backend.ok(it.profile()) } }
    route("PUT", "users/{}/password") {
        withUser { user ->
            val password = json?.get("password")?.asString.orEmpty()
            when {
                !AuthData.strong(password) -> error(400, "invalid", "The password is too weak")
                password == user.password -> error(400, "invalid", "The new password must differ from the current one")
                else -> {
                    user.password = password
                    user.passwordExpired = false
                    backend.ok()
                }
            }
        }
    }
    route("PUT", "users/{}/consent") {
        withUser { user ->
            val accepted = json?.get("marketingConsent") ?: return@withUser error(400, "invalid", "marketingConsent is required")
            user.marketingConsent = accepted.asBoolean
            user.consentPolicy = json?.get("privacyUrl")?.asString
            backend.ok(user.profile())
        }
    }
    route("POST", "users/{}/verification-email") {
        withUser { user ->
            val sent = auth.outbox.count { it.to == user.email && it.subject == VERIFY }
            if (sent >= 4) return@withUser error(429, "too_many", "Too many e-mails")
            val code = UUID.randomUUID().toString()
            auth.verifyCodes[code] = user.id
            auth.outbox += AuthData.Mail(user.email.orEmpty(), VERIFY, "${backend.url}verify/$code")
            backend.ok(JsonObject().apply { addProperty("sent", sent + 1) })
        }
    }
    route("GET", "verify/{}") {
        val user = auth.verifyCodes.remove(params[0])?.let { auth.users[it] } ?: return@route error(404, "not_found", "Unknown link")
        user.emailVerified = true
        user.migrated = false
        Reply(200, "<html><body>Your e-mail is verified.</body></html>", "text/html")
    }
    route("GET", "locales") {
        val region = query["region"] ?: "US"
        backend.ok(mapOf("privacyUrl" to "${backend.url}pages/privacy?region=$region", "termsUrl" to "${backend.url}pages/terms?region=$region",
            "covidTermsUrl" to "${backend.url}pages/covid-terms?region=$region", "covidPurchaseAgreementUrl" to "${backend.url}pages/covid-purchase?region=$region"))
    }
    route("GET", "pages/{}") { Reply(200, "<html><body><h1>${params[0]} (${query["region"]})</h1></body></html>", "text/html") }
}

private const val VERIFY = "Verify your e-mail"

private val Call.auth get() = backend.auth

private fun Call.session(user: AuthData.User) =
    backend.ok(mapOf("accessToken" to backend.issueToken(user.id), "user" to user.profile(), "requirements" to user.requirements))

private fun Call.withUser(action: (AuthData.User) -> Reply): Reply = asOwner(params[0]) {
    auth.users[params[0]]?.let(action) ?: error(404, "not_found", "No user ${params[0]}")
}
